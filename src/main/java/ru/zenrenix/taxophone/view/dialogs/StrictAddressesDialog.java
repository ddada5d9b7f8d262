/*
 * Shows a cancelable alert whose message embeds the departure error text from OrderManager. A
 * single OK button in the neutral slot closes it. There is no listener, so no caller is notified.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class StrictAddressesDialog extends BaseDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The departure error is read once, when the dialog is built. Unlike
        // NonStrictAddressesDialog, this dialog can also be closed by a back press or an outside
        // tap.
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(
                        getString(
                                R.string.dialog_strict_addresses_check_alert,
                                OrderManager.getInstance().getDepartureError()
                        )
                )
                .setNeutralButton(R.string.app_ok, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .create();
    }
}
