/*
 * Shows a single referral code field and keeps the soft keyboard in step with the screen: the
 * keyboard is toggled when the fragment resumes and hidden from the field's window when it pauses.
 * The field is put in its on-screen state before onViewReady is called on it.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.fragments.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.view.ReferralEditTextView;
import ru.zenrenix.taxophone.view.view.state.FieldState;

public class ReferralCodeFragment extends BaseInputFragment {
    private ReferralEditTextView codeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referral_code_checking, container, false);
    }

    @Override
    public void onPause() {
        // Hidden before super.onPause, while the field is still attached and has a window token.
        hideKeyboard(codeEdit);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleKeyboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        codeEdit = view.findViewById(R.id.referral_code_checking_edit);
        codeEdit.setState(FieldState.ON_SCREEN);
        codeEdit.onViewReady();
    }
}
