/*
 * Offers the most recent address-history entry as either the departure or the arrival point of the
 * current order. onCreateDialog reads the last entry from AddressHistoryProvider. Each button
 * wraps that entry in a new Address and writes it into OrderManager state. It then notifies the
 * optional listener and dismisses the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class AddressHistoryDialog extends BaseDialog {
    private AddressActionListener listener;

    public void setListener(AddressActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The entry is read once, when the dialog is built, so both buttons act on the same entry
        // even if the history changes while the dialog is showing.
        final RecentAddress lastAddress = AddressHistoryProvider.getInstance().getLast();
        // With no history entry there is nothing to offer, so the base class dialog is returned
        // instead of the address prompt.
        if (lastAddress == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.activity_address_history_dialog_title)
                .setMessage(lastAddress.getTitle())
                .setPositiveButton(R.string.activity_address_history_dialog_btn_dept, (dialog, which) -> {
                    // Departure goes through OrderManager.updateRoutePoint, while arrival below is
                    // set directly on the session. Each button builds its own Address from
                    // lastAddress.
                    final Address address = new Address(lastAddress);
                    OrderManager.getInstance().updateRoutePoint(address);
                    // The listener runs after OrderManager has been updated, so it already sees
                    // the new route point.
                    if (listener != null) {
                        listener.onDeparture(address);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.activity_address_history_dialog_btn_arr, (dialog, which) -> {
                    final Address address = new Address(lastAddress);
                    OrderManager.getInstance().getSession().setArrival(address);
                    if (listener != null) {
                        listener.onArrival(address);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public interface AddressActionListener {
        void onDeparture(Address address);
        void onArrival(Address address);
    }
}
