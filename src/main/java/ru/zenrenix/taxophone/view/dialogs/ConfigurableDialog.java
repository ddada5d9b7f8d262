/*
 * Shows a single-button, non-cancelable alert whose title, message and button text are resource
 * ids supplied through setters. onCreateDialog builds the alert from these ids and stores it in a
 * field. The button reports to an optional listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class ConfigurableDialog extends BaseDialog {
    /**
     * The three resource ids are read only in onCreateDialog, so setTitle, setMessage and
     * setButtonText must be called before the dialog is shown. Until then each stays 0.
     */
    private int titleRes;
    private int messageRes;
    private int buttonTextRes;
    private ConfigurableDialogListener listener;

    /**
     * Assigned only in onCreateDialog, so isShowing must not be called before the dialog is
     * created.
     */
    private AlertDialog dialog;

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setListener(ConfigurableDialogListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setButtonText(int buttonTextRes) {
        this.buttonTextRes = buttonTextRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonTextRes, (dialog, which) -> {
                    // Inside this lambda, dialog names the clicked DialogInterface parameter, not
                    // the field.
                    if (listener != null) {
                        listener.onPositive();
                    }
                })
                .setCancelable(false)
                .create();

        // The built dialog is kept so isShowing can query it later.
        return dialog;
    }

    public interface ConfigurableDialogListener {
        void onPositive();
    }
}
