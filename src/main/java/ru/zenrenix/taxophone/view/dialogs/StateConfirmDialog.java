/*
 * Builds a yes/no confirmation alert with a fixed message. "Yes" calls the stored listener if one
 * is set at the moment of the press; "no" only dismisses. The listener lives in a field, so after
 * the system recreates the dialog it stays null until set again.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks the user to confirm a change of the order's state (such as cancelling it). Only "yes"
 * calls the listener.
 */
public class StateConfirmDialog extends BaseDialog {
    private ConfirmListener confirmListener;

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_state_confirm_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> {
                    if (confirmListener != null) {
                        confirmListener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.app_no, null)
                .create();
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
