/*
 * Shows a non-cancelable alert whose message embeds the arrival error text from OrderManager. Its
 * single OK button sits in the neutral slot, calls the listener and then dismisses.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class NonStrictAddressesDialog extends BaseDialog {
    private NonStrictAddressesListener listener;

    public void setListener(NonStrictAddressesListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arrival error is read once, when the dialog is built, and inserted as the format
        // argument of the alert string.
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(
                        getString(
                                R.string.dialog_non_strict_addresses_check_alert,
                                OrderManager.getInstance().getArrivalError()
                        )
                )
                .setNeutralButton(R.string.app_ok, (dialog, which) -> {
                    // The listener is called before dismiss and must be set. Because of
                    // setCancelable(false), this button is the only way to close the dialog.
                    listener.onOk();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .create();
    }

    public interface NonStrictAddressesListener {
        void onOk();
    }
}
