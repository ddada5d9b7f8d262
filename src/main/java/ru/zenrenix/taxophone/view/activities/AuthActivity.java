/*
 * The screen switches one layout between two steps: showStep shows the fields of a step,
 * onButtonClick acts on the current step, and back in CODE returns to PHONE. Every server call
 * goes through run, which subscribes the AuthManager Single on the io scheduler, delivers on the
 * main thread, disables the button while waiting and shows a failure as error text. A text watcher
 * keeps the phone field in the server's mask through applyMask. A successful code check or a
 * finished registration ends in complete, which reloads start-up data for the found profile and
 * closes with RESULT_OK.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Sign-in: the phone in the server's mask (with the e-mail when the settings ask for one), then the
 * code from the SMS or call; or registration with first and last name and the agreement when the
 * server requires it. On success the start-up data is loaded again for the signed-in client and the
 * screen closes, so the caller goes on (startFromOrder: with the order being created).
 */
public class AuthActivity extends BaseActivity {

    /**
     * PHONE covers both the code request and registration; CODE is entry of the received code.
     */
    private enum Step { PHONE, CODE }

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final AuthManager auth = AuthManager.getInstance();

    /**
     * Set only in showStep; onButtonClick and onBackPressed branch on it.
     */
    private Step step;
    /**
     * Starts as the stored number and is replaced by the field's text on each button press in the
     * phone step; the code request, the code check and the code title all use it.
     */
    private String phone;

    private TextView titleView;
    private EditText phoneEdit;
    private View registerGroup;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private CheckBox agreementCheck;
    private EditText codeEdit;
    private EditText emailEdit;
    private TextView errorView;
    private TextView secondaryButton;
    private Button button;
    private View progress;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    /**
     * Marks the order creation as pending: MainActivity goes on with it once signed in.
     */
    public static void startFromOrder(Context context) {
        // Cleared again in onBackPressed if the user leaves without a token.
        AuthManager.getInstance().setPaused(true);
        start(context);
    }

    /**
     * Puts the digits of the input into the '#' places of the mask, e.g. "9001234567" in
     * "+7 (###) ###-##-##". The mask's own text before the first '#' is not read as digits.
     */
    static String applyMask(String mask, String input) {
        // Without a mask the input is returned as typed.
        if (TextUtils.isEmpty(mask)) {
            return input;
        }
        int firstPlace = mask.indexOf('#');
        // The literal text before the first place, e.g. "+7 (" for "+7 (###) ###-##-##", is
        // skipped so its 7 is not taken as a typed digit when already-masked text is masked again.
        String prefix = firstPlace < 0 ? mask : mask.substring(0, firstPlace);
        // Input that does not start with the prefix keeps all its digits, e.g. "89001234567" keeps
        // the leading 8.
        String digits = (input.startsWith(prefix) ? input.substring(prefix.length()) : input).replaceAll("\\D", "");
        StringBuilder result = new StringBuilder();
        int next = 0;
        // Output stops as soon as the digits run out, so "900" gives "+7 (900" without the ")" and
        // no digits give "", prefix included; digits beyond the last place are dropped.
        for (char c : mask.toCharArray()) {
            if (next >= digits.length()) {
                break;
            }
            result.append(c == '#' ? digits.charAt(next++) : c);
        }
        return result.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        setupTopBar(null);

        titleView = findViewById(R.id.auth_title);
        phoneEdit = findViewById(R.id.auth_phone);
        registerGroup = findViewById(R.id.auth_register_group);
        firstNameEdit = findViewById(R.id.auth_first_name);
        lastNameEdit = findViewById(R.id.auth_last_name);
        agreementCheck = findViewById(R.id.auth_agreement);
        codeEdit = findViewById(R.id.auth_code);
        emailEdit = findViewById(R.id.auth_email);
        errorView = findViewById(R.id.auth_error);
        secondaryButton = findViewById(R.id.auth_secondary);
        button = findViewById(R.id.auth_button);
        progress = findViewById(R.id.auth_progress);

        // Read before setupPhoneInput, which fills the field from it.
        phone = auth.getPhoneNumber();
        setupPhoneInput();
        button.setOnClickListener(v -> onButtonClick());
        // The secondary button is only visible in the code step, where it requests the code again
        // for the same phone.
        secondaryButton.setOnClickListener(v -> requestCode());
        showStep(Step.PHONE);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In the code step back returns to phone entry instead of closing the screen.
        if (step == Step.CODE) {
            showStep(Step.PHONE);
            return;
        }
        // Leaving without signing in drops the pending order creation.
        if (!auth.hasAuthToken()) {
            auth.setPaused(false);
        }
        super.onBackPressed();
    }

    private void setupPhoneInput() {
        String mask = auth.getPhoneMask();
        phoneEdit.setHint(mask);
        phoneEdit.setText(applyMask(mask, phone));
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Replacing the text fires afterTextChanged again; masking the masked text gives
                // the same string, e.g. "+7 (900" stays "+7 (900", so the equals check ends the
                // loop.
                String masked = applyMask(auth.getPhoneMask(), s.toString());
                if (!masked.equals(s.toString())) {
                    s.replace(0, s.length(), masked);
                }
            }
        });
    }

    private void showStep(Step step) {
        this.step = step;
        // The registration form is offered only in the phone step and only when AuthManager asks
        // for it.
        boolean register = step == Step.PHONE && auth.needsRegistration();
        phoneEdit.setVisibility(step == Step.PHONE ? View.VISIBLE : View.GONE);
        registerGroup.setVisibility(register ? View.VISIBLE : View.GONE);
        codeEdit.setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        // The e-mail goes with the code request, as the settings ask for it.
        emailEdit.setVisibility(step == Step.PHONE && !register && !auth.isEmailCheckOff() ? View.VISIBLE : View.GONE);
        errorView.setVisibility(View.GONE);

        secondaryButton.setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        if (step == Step.PHONE) {
            titleView.setText(register ? R.string.auth_register_title : R.string.auth_phone_title);
            button.setText(register ? R.string.auth_register_button : R.string.auth_get_code_button);
        } else {
            // Cleared each time the code step is shown, also after a resend.
            codeEdit.setText("");
            // The phone is formatted into the title, whose wording depends on whether the code
            // comes by call or SMS.
            titleView.setText(getString(auth.isCallForAuthCode() ? R.string.auth_code_title_call
                    : R.string.auth_code_title_sms, phone));
            button.setText(R.string.auth_sign_in_button);
        }
    }

    private void onButtonClick() {
        if (step == Step.CODE) {
            // A false result keeps the code step with an error; a failed request is handled by
            // run.
            run(auth.checkAuthCode(codeEdit.getText().toString().trim(), phone), success -> {
                if (success) {
                    complete();
                } else {
                    showError(getString(R.string.auth_wrong_code));
                }
            });
            return;
        }
        // The field's text is taken as shown, mask characters included, and passed as is to
        // validation and requests.
        phone = phoneEdit.getText().toString();
        if (!auth.isValidPhone(phone)) {
            showError(getString(R.string.auth_wrong_phone));
        } else if (auth.needsRegistration()) {
            register();
        } else if (emailEdit.getVisibility() == View.VISIBLE && !auth.isValidLogin(email())) {
            showError(getString(R.string.auth_wrong_email));
        } else {
            requestCode();
        }
    }

    private String email() {
        // A hidden field gives "", so the request then carries an empty e-mail.
        return emailEdit.getVisibility() == View.VISIBLE ? emailEdit.getText().toString().trim() : "";
    }

    /**
     * The name and e-mail go with the request; AboutCompanyActivity sends an empty e-mail in the
     * same place to stop the informing.
     */
    private void requestCode() {
        // Called from the phone step and from the resend button; on success the code step is shown
        // again with an empty field.
        run(auth.sendAuthCode(phone, auth.getUserName(), email(), true), sent -> {
            if (sent) {
                showStep(Step.CODE);
            } else {
                showError(getString(R.string.activity_end_auth_error));
            }
        });
    }

    private void register() {
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        // First "X" with an empty last name gives "X"; "X" and "Y" give "X Y".
        String name = TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
        // complete runs for whatever Boolean the call emits; only an error keeps the screen open.
        run(auth.register(phone, name, firstName, lastName, agreementCheck.isChecked()), registered -> complete());
    }

    private void complete() {
        // Without a profile the start-up data is not reloaded, but the screen still closes with
        // RESULT_OK.
        ClientProfile profile = OrderManager.getInstance().findSelectedOrder();
        if (profile != null) {
            // Loads the client's data (cards, active orders) and re-runs the start-up routing.
            AppInitializer.getInstance().initialize(profile);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Each subscription is added to disposables, which onDestroy clears, so a result arriving
     * later does not reach the views.
     */
    private void run(Single<Boolean> request, io.reactivex.functions.Consumer<Boolean> onResult) {
        setInProgress(true);
        disposables.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    setInProgress(false);
                    onResult.accept(result);
                }, error -> {
                    setInProgress(false);
                    ErrorLogger.getInstance().logError(error);
                    // An IOException's own message is shown; any other error, or one without a
                    // message, shows the generic text.
                    showError(error instanceof IOException && error.getMessage() != null
                            ? error.getMessage() : getString(R.string.activity_end_auth_error));
                }));
    }

    private void setInProgress(boolean inProgress) {
        progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        // Only the main button is disabled, so a second main request cannot start while one runs;
        // the resend button stays enabled.
        button.setEnabled(!inProgress);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
