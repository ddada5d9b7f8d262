/*
 * Shows a network-error alert with fixed positive and neutral buttons and an optional negative
 * button that offers a city choice. All three buttons call the listener directly, so it must be
 * set before the dialog is shown.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class NetworkErrorDialog extends BaseDialog {
    private NetworkErrorListener listener;
    /**
     * The flag is read only in onCreateDialog, so setShowCityButton must be called before showing.
     * It defaults to false, which leaves two buttons.
     */
    private boolean showCityButton;

    public void setListener(NetworkErrorListener listener) {
        this.listener = listener;
    }

    public void setShowCityButton(boolean showCityButton) {
        this.showCityButton = showCityButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title uses the platform android.R string rather than an app resource.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_network_error_msg)
                .setPositiveButton(R.string.dialog_network_error_positive_btn, (dialog, which) -> listener.onPositive())
                .setNeutralButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> listener.onNeutral());

        // The city option fills the otherwise empty negative slot. With false, only the positive
        // and neutral buttons appear.
        if (showCityButton) {
            dialogBuilder.setNegativeButton(R.string.dialog_city_offer_btn, (dialog, which) -> listener.onCityOffer());
        }

        return dialogBuilder.create();
    }

    public interface NetworkErrorListener {
        void onPositive();
        void onNeutral();
        void onCityOffer();
    }
}
