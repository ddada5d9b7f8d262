/*
 * Warns of data loss with a message joined from two string resources and reports confirmation to
 * an optional listener. Cancel has a null handler and only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class DataLossDialog extends BaseDialog {
    private DataLossListener listener;

    /**
     * Joins the two texts with one space; for example, "A" and "B" give "A B". The positional %1$s
     * and %2$s keep the notice before the continue text.
     */
    private String buildMessage() {
        return String.format(
                "%1$s %2$s",
                getString(R.string.data_loss_dialog_msg_notify),
                getString(R.string.data_loss_dialog_msg_continue)
        );
    }

    public void setListener(DataLossListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_loss_dialog_title)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.activity_taxi_company_select_button, (dialog, which) -> {
                    // If no listener was set, the button just closes the dialog and nothing is
                    // reported.
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    public interface DataLossListener {
        void onConfirm();
    }
}
