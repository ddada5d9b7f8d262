/*
 * Shows a fixed message with an OK button that has no handler, so pressing OK or backing out just
 * closes the dialog with no callback.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class NotInRadiusDialog extends BaseDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.not_in_radius_of_taxi)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
