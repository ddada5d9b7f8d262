package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class StrictAddressesDialog extends BaseDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .a(android.R.string.dialog_alert_title)
                .b(
                        getString(
                                R.string.dialog_strict_addresses_check_alert,
                                OrderManager.getInstance().getDepartureError()
                        )
                )
                .c(R.string.app_ok, (dialog, which) -> dialog.dismiss())
                .a(true)
                .b();
    }
}
