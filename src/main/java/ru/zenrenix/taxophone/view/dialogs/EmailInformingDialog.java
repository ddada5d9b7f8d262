/*
 * Shows an untitled two-button prompt whose positive button notifies an optional listener. The
 * negative button has a null handler and only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class EmailInformingDialog extends BaseDialog {
    private EmailInformingListener listener;

    public void setListener(EmailInformingListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The alert is built from getContext() and has no title, so only the message is shown. It
        // stays cancelable, so a back press closes it with no callback.
        return new AlertDialog.Builder(getContext())
                .setMessage(R.string.email_informing_available_dialog_msg)
                .setPositiveButton(R.string.email_informing_available_dialog_positive, (dialog, which) -> {
                    if(listener != null) {
                        listener.onPositive();
                    }
                })
                .setNegativeButton(R.string.email_informing_available_dialog_negative, null)
                .create();
    }

    public interface EmailInformingListener {
        void onPositive();
    }
}
