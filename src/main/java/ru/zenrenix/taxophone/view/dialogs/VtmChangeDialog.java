/*
 * Shows a confirmation with fixed texts whose two buttons report one boolean to the listener: true
 * for the change button and false for Cancel.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class VtmChangeDialog extends BaseDialog {
    private OfferDialogListener listener;

    public void setListener(OfferDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is cancelable by default, so a back press or outside tap closes it without
        // calling onConfirm. The listener must be set before either button is pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_change_vtm_title)
                .setMessage(R.string.dialog_change_vtm_msg)
                .setPositiveButton(R.string.dialog_change_vtm_btn, (dialog, which) -> listener.onConfirm(true))
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> listener.onConfirm(false))
                .create();
    }

    public interface OfferDialogListener {
        void onConfirm(boolean confirmed);
    }
}
