/*
 * Shows the description of the price estimate from OrderManager and lets the user accept it, which
 * notifies an optional listener, or cancel, which only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.order.request.PriceSurge;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class TariffIncreasedDialog extends BaseDialog {
    private TariffIncreasedListener listener;

    public void setListener(TariffIncreasedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The estimate is read once, when the dialog is built. getEstimate must return non-null
        // here, because getDescription is called on the result directly.
        PriceSurge estimate = OrderManager.getInstance().getEstimate();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tariff_increased_dialog_title)
                .setMessage(estimate.getDescription())
                .setPositiveButton(R.string.activity_taxi_company_select_button, (dialog, which) -> {
                    // If no listener was set, OK just closes the dialog and nothing is reported.
                    if (listener != null) {
                        listener.onOk();
                    }
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }

    public interface TariffIncreasedListener {
        void onOk();
    }
}
