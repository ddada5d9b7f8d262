/*
 * Shows a single-button alert whose title, message and button text are plain strings given through
 * setters before the dialog is shown. It has two separate optional callbacks. The button calls
 * MessageListener.onPositive. DismissListener fires from onDismiss whenever the dialog goes away,
 * so a button press triggers onPositive first and onDismissed after it.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class MessageDialog extends BaseDialog {
    /**
     * Title, message and button text are read only in onCreateDialog. Setting them after the
     * dialog is built does not change it.
     */
    private String title;
    private String message;
    private String buttonText;
    private MessageListener listener;

    private DismissListener dismissListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs first, so the fragment's own dismiss handling is done before the
        // callback runs.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface MessageListener {
        void onPositive();
    }

    public interface DismissListener {
        void onDismissed();
    }
}
