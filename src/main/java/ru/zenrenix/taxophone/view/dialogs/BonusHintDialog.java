/*
 * Shows a yes/no/cancel question whose text embeds the tariff name from PaymentManager. Yes and No
 * are forwarded to the listener; Cancel only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class BonusHintDialog extends BaseDialog {
    private BonusHintListener listener;

    public void setListener(BonusHintListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tariff name is read once, when the dialog is built, and substituted as the format
        // argument of the message. It is not refreshed while the dialog is showing.
        String tariff = PaymentManager.getInstance().getTariffName();
        // Yes and No call the listener directly, so setListener must run before the dialog is
        // shown.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(getString(R.string.dialog_bonus_hint_msg, tariff))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onYes())
                .setNegativeButton(R.string.app_no, (dialog, which) -> listener.onNo())
                .setNeutralButton(R.string.app_cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    public interface BonusHintListener {
        void onYes();
        void onNo();
    }
}
