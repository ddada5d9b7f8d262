/*
 * Asks the user to confirm deleting an arrival address whose position is passed in the fragment
 * arguments, and hands that position to the listener when Yes is pressed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class ArrivalAddressDeleteDialog extends BaseDialog {
    private ArrivalAddressDeleteListener listener;

    public void setListener(ArrivalAddressDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown. If the key is absent,
        // Bundle.getInt returns 0, so the first position would be reported.
        int deleteIndex = getArguments().getInt("ARRIVAL_ADDRESS_DELETE_INDEX");
        // setCancelable(false) blocks closing by back press or an outside tap, so only Yes or No
        // ends the dialog. The listener must be set before Yes is pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_arrival_address_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onDelete(deleteIndex))
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create();
    }

    public interface ArrivalAddressDeleteListener {
        void onDelete(int index);
    }
}
