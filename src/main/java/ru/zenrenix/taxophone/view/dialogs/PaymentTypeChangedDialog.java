/*
 * Shows a non-cancelable alert about a changed payment type. It offers a continue action and, only
 * when the order is in a final status, a cancel-order action. onCreateDialog builds the alert,
 * keeps it in a field, then adds the positive button on that built instance. hidePositiveButton
 * and isShowing later act on the stored instance. Each action goes to its own optional listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class PaymentTypeChangedDialog extends BaseDialog {

    private OnConfirmListener listener;
    private OnCancelListener cancelOrderListener;

    /**
     * Set only in onCreateDialog, so hidePositiveButton and isShowing may be called only
     * after the dialog exists.
     */
    private AlertDialog dialog;

    public void hidePositiveButton() {
        // This needs a dialog that has been shown and that has a positive button, which exists
        // only if it was built while the order was in a final status. GONE also removes the button
        // from the layout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void setCancelOrderListener(OnCancelListener cancelOrderListener) {
        this.cancelOrderListener = cancelOrderListener;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The continue action sits in the negative slot, yet it reports
        // OnConfirmListener.onPositive.
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_payment_type_changed_msg)
                .setNegativeButton(R.string.select_crew_status_view_payment_cache_continue, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                })
                .setCancelable(false)
                .create();

        // The final status is checked once, when the dialog is built. A final status reached later
        // does not add the cancel-order button.
        if (OrderManager.getInstance().isFinalStatus()) {

            String buttonText = getContext().getString(R.string.available_crews_status_cancel_order_dialog_positive_button);

            // setButton on the built AlertDialog takes effect because it runs before the dialog is
            // shown and its buttons are laid out.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, (dialog, which) -> {
                if (cancelOrderListener != null) {
                    cancelOrderListener.onCancelOrder();
                }
            });
        }

        return dialog;
    }

    public interface OnConfirmListener {
        void onPositive();
    }

    public interface OnCancelListener {
        void onCancelOrder();
    }
}
