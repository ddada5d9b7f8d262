/*
 * Shows a custom-layout dialog where the user must tick a checkbox before the OK button is
 * enabled. A link whose text comes from PaymentManager opens AgreementActivity. onCreateView
 * inflates the layout and finds the four views, then calls bindListeners. bindListeners wires the
 * checkbox to updateOkButton, sets the link text, starts OK disabled and attaches the OK and
 * cancel handlers. OK calls onConfirm before dismissing; cancel only dismisses.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class CardAgreementDialog extends BaseDialog {
    private TextView linkView;
    private AppCompatCheckBox checkBox;
    private TextView okButton;
    private View cancelButton;
    private CardAgreementListener listener;

    private void bindListeners() {
        // Each checkbox change toggles both the enabled state and the text colour of OK through
        // updateOkButton.
        checkBox.setOnCheckedChangeListener((button, isChecked) -> updateOkButton(isChecked));

        linkView.setText(PaymentManager.getInstance().getAgreementLink());
        linkView.setOnClickListener((view) -> AgreementActivity.start(getContext()));

        // OK starts disabled and grey, and stays that way until the checkbox reports a change to
        // checked.
        updateOkButton(false);
        okButton.setOnClickListener((view) -> {
            // The listener must be set before OK can be pressed. onConfirm runs before the dialog
            // is dismissed.
            listener.onConfirm();
            getDialog().dismiss();
        });

        cancelButton.setOnClickListener((view) -> getDialog().dismiss());
    }

    /**
     * The colour mirrors the state: the accent colour when enabled and the secondary text colour
     * when disabled, so a disabled button also looks inactive.
     */
    private void updateOkButton(boolean isChecked) {
        if (isChecked) {
            okButton.setEnabled(true);
            okButton.setTextColor(
                    android.support.v4.content.ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            okButton.setEnabled(false);
            okButton.setTextColor(
                    android.support.v4.content.ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);
        // Window features must be requested before the dialog's content view is set, and
        // DialogFragment sets it only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkBox = view.findViewById(R.id.card_agreement_check);
        linkView = view.findViewById(R.id.card_agreement_link);
        okButton = view.findViewById(R.id.card_agreement_ok);
        cancelButton = view.findViewById(R.id.card_agreement_cancel);

        // bindListeners dereferences all four views, so it has to run after they are looked up.
        bindListeners();
        return view;
    }

    public interface CardAgreementListener {
        void onConfirm();
    }
}
