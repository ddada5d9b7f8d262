/*
 * Asks a yes/no/cancel confirmation with fixed texts and forwards Yes or No to its listener;
 * Cancel only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class CashlessOfferDialog extends BaseDialog {
    private CashlessOfferListener listener;

    public void setListener(CashlessOfferListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both Yes and No call the listener directly, so it must be set before the dialog is
        // shown. setCancelable(false) disables back and outside taps, so one of the three buttons
        // has to be chosen.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_cashless_offer_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onYes())
                .setNegativeButton(R.string.app_no, (dialog, which) -> listener.onNo())
                .setNeutralButton(R.string.app_cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create();
    }

    public interface CashlessOfferListener {
        void onYes();
        void onNo();
    }
}
