/*
 * Builds a yes/no alert before a card is deleted. The listener is read when "yes" is pressed, so
 * it can be set any time before that.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks before a saved bank card is deleted. Only "yes" calls the listener.
 */
public class CardDeleteDialog extends BaseDialog {
    private CardDeleteListener listener;

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_card_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCardDeleteConfirmed();
                    }
                })
                .setNegativeButton(R.string.app_no, null)
                .create();
    }

    public interface CardDeleteListener {
        void onCardDeleteConfirmed();
    }
}
