/*
 * Inflates the card form and attaches a text watcher to each of the four fields. After every edit,
 * the watcher sends the trimmed text to the matching listener method. setInputEnabled can run
 * before or after the view exists: it stores the flag, and applyInputEnabled does nothing until
 * onViewCreated has found the fields and applies the flag again. The keyboard is hidden when the
 * fragment pauses.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.fragments.base.BaseInputFragment;

/**
 * The bank card form: number, expiry, CVC and holder. Every edit goes to the listener at once.
 */
public class CardFormFragment extends BaseInputFragment {
    private CardFormListener listener;
    /**
     * Defaults to true, so the fields stay editable unless setInputEnabled(false) is called.
     */
    private boolean inputEnabled = true;

    private EditText numberInput;
    private EditText expiryInput;
    private EditText cvcInput;
    private EditText holderInput;

    public void setListener(CardFormListener listener) {
        this.listener = listener;
    }

    /**
     * May be called before the view exists; the value is applied when it is created.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        applyInputEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        numberInput = view.findViewById(R.id.card_form_number);
        expiryInput = view.findViewById(R.id.card_form_expiry);
        cvcInput = view.findViewById(R.id.card_form_cvc);
        holderInput = view.findViewById(R.id.card_form_holder);

        // These lambdas read the listener field only when an edit happens. watch checks it for
        // null first, so edits made before setListener are dropped rather than failing.
        watch(numberInput, text -> listener.onCardNumberChanged(text));
        watch(expiryInput, text -> listener.onCardExpiryChanged(text));
        watch(cvcInput, text -> listener.onCardCvcChanged(text));
        watch(holderInput, text -> listener.onCardHolderChanged(text));
        // Needed here because a setInputEnabled call made before the view existed returned early
        // without touching any field.
        applyInputEnabled();
    }

    @Override
    public void onPause() {
        hideKeyboard(numberInput);
        super.onPause();
    }

    private void applyInputEnabled() {
        // numberInput stands for all four fields: they are assigned together in onViewCreated, so
        // one null check covers them.
        if (numberInput == null) {
            return;
        }
        numberInput.setEnabled(inputEnabled);
        expiryInput.setEnabled(inputEnabled);
        cvcInput.setEnabled(inputEnabled);
        holderInput.setEnabled(inputEnabled);
    }

    private void watch(EditText input, TextChange change) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Only leading and trailing spaces are dropped, e.g. " 123 " is sent as "123";
                    // spaces inside the text stay.
                    change.onChanged(s.toString().trim());
                }
            }
        });
    }

    /**
     * A private one-method interface, so each field's watcher can be given its own listener call
     * as a lambda.
     */
    private interface TextChange {
        void onChanged(String text);
    }

    public interface CardFormListener {
        void onCardNumberChanged(String number);

        void onCardExpiryChanged(String expiry);

        void onCardCvcChanged(String cvc);

        void onCardHolderChanged(String holder);
    }
}
