/*
 * Asks a yes/no question whose message includes the server time as formatted by ServerTimeSync.
 * Yes calls the listener; No and back only close the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.time.ServerTimeSync;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class WrongTimeZoneDialog extends BaseDialog {
    private WrongTimeZoneListener listener;

    public void setListener(WrongTimeZoneListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The server time is formatted once, when the dialog is built, so the shown time does not
        // advance while the dialog stays open. The listener must be set before Yes is pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(getString(R.string.dialog_wrong_time_zone_msg, ServerTimeSync.getInstance().formatServerTime(getContext())))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onYes())
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .create();
    }

    public interface WrongTimeZoneListener {
        void onYes();
    }
}
