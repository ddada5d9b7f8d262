/*
 * Builds a one-button alert whose message is the reason set before showing, or a default text when
 * the reason is null. setReason and setListener only store values. The reason must be set before
 * onCreateDialog runs, because the message is fixed when the dialog is built.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Tells that the order was cancelled, with the server's reason when there is one. The button
 * calls the listener.
 */
public class CancelOrderDialog extends BaseDialog {
    /**
     * Kept in a plain field, so it is lost when the system recreates the dialog, and the default
     * message is shown then.
     */
    private String reason;
    private CancelOrderListener listener;

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_cancel_order_title)
                .setMessage(reason != null ? reason : getString(R.string.dialog_cancel_order_msg))
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClose();
                    }
                })
                .create();
    }

    public interface CancelOrderListener {
        void onClose();
    }
}
