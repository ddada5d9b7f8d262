/*
 * Builds an alert with a numeric input field and three buttons, each calling one listener method.
 * Confirm passes the trimmed text. Retry and cancel call methods that do nothing unless the
 * listener overrides them. The listener is read when a button is pressed, so it can be set after
 * the dialog is built.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks for the code that confirms a bank card (sent by SMS or shown as the amount held on the
 * card). Confirm passes the code on; the other buttons ask for a new code or give up.
 */
public class CardAuthDialog extends BaseDialog {
    private CardAuthDialogListener listener;

    public void setListener(CardAuthDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText codeInput = new EditText(getContext());
        // A fixed id lets the EditText save and restore its typed text when the dialog is
        // recreated.
        codeInput.setId(R.id.card_auth_code);
        // The decimal flag allows a fractional amount to be typed, not only whole digits.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        codeInput.setHint(R.string.dialog_card_auth_hint);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_card_auth_title)
                .setMessage(R.string.dialog_card_auth_msg)
                .setView(codeInput)
                .setPositiveButton(R.string.dialog_card_auth_confirm_btn, (dialog, which) -> {
                    if (listener != null) {
                        // Only surrounding spaces are removed. An empty code is still passed on,
                        // so checking it is left to the listener.
                        listener.onSmsCodeEntered(codeInput.getText().toString().trim());
                    }
                })
                .setNeutralButton(R.string.dialog_card_auth_retry_btn, (dialog, which) -> {
                    if (listener != null) {
                        listener.onRetry();
                    }
                })
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    public interface CardAuthDialogListener {
        void onSmsCodeEntered(String code);

        /**
         * Empty defaults, so a listener only has to handle the entered code.
         */
        default void onRetry() {
        }

        default void onCancel() {
        }
    }
}
