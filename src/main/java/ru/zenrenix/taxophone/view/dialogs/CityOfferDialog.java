/*
 * Asks a yes/no question with a city name inserted into the message, plus an extra neutral button.
 * Yes and the neutral button go to the listener; No only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class CityOfferDialog extends BaseDialog {
    /**
     * The city is read only when onCreateDialog formats the message, so setCity must be called
     * before showing. Changing it later does not update a dialog that is already built.
     */
    private String city;
    private CityOfferDialogListener listener;

    public void setCity(String city) {
        this.city = city;
    }

    public void setListener(CityOfferDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The neutral button reports onCityOffer, separately from onYes. The dialog stays
        // cancelable, so a back press or outside tap closes it without any callback.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_city_offer_title)
                .setMessage(getString(R.string.dialog_city_offer_msg, city))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onYes())
                .setNeutralButton(R.string.dialog_city_offer_btn, (dialog, which) -> listener.onCityOffer())
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .create();
    }

    public interface CityOfferDialogListener {
        void onYes();
        void onCityOffer();
    }
}
