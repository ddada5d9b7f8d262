package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew2.CrewManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class BonusHintDialog extends BaseDialog {
    private BonusHintListener listener;

    public void setListener(BonusHintListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tariff name is read once at creation and substituted into the message.
        String tariff = CrewManager.getInstance().getTariffName();
        return new AlertDialog.Builder(getActivity())
                .a(R.string.dialog_confirmation_title)
                .b(getString(R.string.dialog_bonus_hint_msg, tariff))
                .a(R.string.app_yes, (dialog, which) -> listener.onYes())
                .b(R.string.app_no, (dialog, which) -> listener.onNo())
                .c(R.string.app_cancel, (dialog, which) -> dialog.dismiss())
                .b();
    }

    public interface BonusHintListener {
        void onYes();
        void onNo();
    }
}
