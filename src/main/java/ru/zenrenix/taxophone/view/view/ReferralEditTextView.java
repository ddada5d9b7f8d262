/*
 * Entry field for a referral or promo code that checks codes against CashlessManager and shows the
 * result under the field. Without an auth token, only a label asking for sign-in is shown.
 * Otherwise, user edits go into a PublishProcessor. One pipeline shows the empty state on each
 * edit, keeps codes of three or more characters, waits for 1.5 s of quiet and runs checkCode, with
 * switchMapSingle dropping an older check when a newer code arrives. Text set by the code itself
 * is tagged so the watcher ignores it. state and listener are read with null-tolerant checks, so
 * either may be left unset.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.FieldState;

public class ReferralEditTextView extends BaseView {
    private ImageView icon;
    private EditText codeInput;
    private ProgressBar progress;
    private LinearLayout clickableText;
    private TextView textLabel;
    private TextView statusText;
    private TextView usedText;
    private TextView hintText;

    private FieldState state;
    private ReferralEditTextListener listener;
    /**
     * Holds the input pipeline subscription; cleared on detach.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Carries codes to check; fed by the text watcher for user edits and by updateInputText for a
     * stored code not yet checked.
     */
    private PublishProcessor<String> codeSubject = PublishProcessor.create();

    public ReferralEditTextView(Context context) {
        super(context);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Tags the EditText only while setText runs, so TextWatcher callbacks fired inside setText can
     * tell the change is not from the user; the tag is null again afterwards.
     */
    private static void setTextSilently(EditText editText, String text, String tagValue) {
        editText.setTag(tagValue);
        editText.setText(text);
        editText.setTag(null);
    }

    /**
     * True only while setTextSilently is running with this same tag value.
     */
    private static boolean isTagged(EditText editText, String tagValue) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(tagValue);
    }

    /**
     * Inflates the layout and finds the child views; behaviour is wired later, in setupViews from
     * onViewReady.
     */
    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text, this, true);

        icon = root.findViewById(R.id.referral_icon);
        codeInput = root.findViewById(R.id.referral_edit);
        progress = root.findViewById(R.id.referral_progress);
        clickableText = root.findViewById(R.id.referral_clickable_text);
        textLabel = root.findViewById(R.id.referral_text);
        statusText = root.findViewById(R.id.referral_status);
        usedText = root.findViewById(R.id.referral_used);
        hintText = root.findViewById(R.id.referral_hint);

    }

    private void setupViews() {
        codeInput.setHint(R.string.fragment_referral_code_checking_edit_hint);
        textLabel.setText(R.string.fragment_referral_code_checking_edit_hint);

        // Without an auth token, the input is replaced by a label whose tap only shows a toast; no
        // watcher or check pipeline is set up.
        if (!AuthManager.getInstance().hasAuthToken()) {
            clickableText.setOnClickListener(v -> Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show());
            clickableText.setVisibility(VISIBLE);
            codeInput.setVisibility(GONE);
            
        } else {
            clickableText.setVisibility(GONE);
            codeInput.setVisibility(VISIBLE);

            // The watcher, which also subscribes the pipeline, must be added before
            // updateInputText. Otherwise its onNext would reach no subscriber, and a
            // PublishProcessor drops such items.
            addTextWatcher();
            updateInputText();
            updateUsedText();
            updateHint();
        }
    }

    /**
     * Fills the field from CashlessManager in priority order. An unchecked entered code is shown
     * and sent for checking. An applied promo code, or an unused referral code, is shown with its
     * status. Anything else clears the field.
     */
    private void updateInputText() {
        if (CashlessManager.getInstance().isCodeUnchecked()) {
            setTextSilently(codeInput, CashlessManager.getInstance().getEnteredCode(), "TAG_NON_USER_EDITING");
            codeSubject.onNext(CashlessManager.getInstance().getEnteredCode());
        } else if (CashlessManager.getInstance().isPromoCodeApplied()) {
            setTextSilently(codeInput, CashlessManager.getInstance().getPromoCode(), "TAG_NON_USER_EDITING");
            showPromoValue();
        } else if (CashlessManager.getInstance().hasReferralCode() && !CashlessManager.getInstance().isReferralCodeUsed()) {
            setTextSilently(codeInput, CashlessManager.getInstance().getEnteredCode(), "TAG_NON_USER_EDITING");
            showReferralValue();
        } else {
            setTextSilently(codeInput, "", "TAG_NON_USER_EDITING");
            showEmptyState();
        }
    }

    /**
     * The used-code line is filled every time but shown only once a referral code has been used.
     */
    private void updateUsedText() {
        usedText.setText(getContext().getString(R.string.fragment_referral_code_ref_used, CashlessManager.getInstance().getUsedCode()));
        usedText.setVisibility(CashlessManager.getInstance().isReferralCodeUsed() ? VISIBLE : GONE);
    }

    /**
     * The hint shows only with state ON_SCREEN and non-empty hint text; a null state fails the
     * equals check and counts as not on screen.
     */
    private void updateHint() {
        if (FieldState.ON_SCREEN.equals(state)) {
            String hint = CashlessManager.getInstance().getHintText();
            hintText.setText(hint);
            hintText.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
        } else {
            hintText.setVisibility(GONE);
        }
    }

    /**
     * Verifies one code off the main thread and shows the result on the main thread by type:
     * referral, promo or unknown. Any other type leaves the status as it was. The status line is
     * then hidden if the field has since been emptied.
     */
    private Single<String> checkCode(String code) {
        return CashlessManager
                .getInstance()
                .verifyCode(code)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((s) -> progress.setVisibility(GONE))
                .map((type) -> {
                    switch (type) {
                        case "referral":
                            showReferralValue();
                            break;
                        case "promo":
                            showPromoValue();
                            break;
                        case "unknown":
                            showWrongValue();
                            break;
                    }

                    statusText.setVisibility(TextUtils.isEmpty(codeInput.getText()) ? GONE : VISIBLE);
                    return type;
                })
                // A failed check is logged and leaves the status as it was; later codes are still
                // checked.
                .doOnError((error) -> {
                    progress.setVisibility(GONE);
                    ErrorLogger.getInstance().logError(error);
                })
                .onErrorReturnItem("");
    }

    private void addTextWatcher() {
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isTagged(codeInput, "TAG_NON_USER_EDITING")) {
                    codeSubject.onNext(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        subscribeToInput();
    }

    /**
     * Subscribes only once; after detach clears the subscription, hasSubscribers is false again
     * and a new setupViews subscribes anew. Typing "ab" only shows the empty state. Typing "abc"
     * also shows progress, and after 1500 ms with no further edit, "abc" is checked.
     */
    private void subscribeToInput() {
        if(codeSubject.hasSubscribers()) return;

        Disposable disposable = codeSubject
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((code) -> showEmptyState())
                .filter((code) -> code.length() >= 3)
                .onBackpressureLatest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((s) -> progress.setVisibility(VISIBLE))
                .debounce(1500, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> progress.setVisibility(GONE))
                .switchMapSingle(this::checkCode)
                .subscribe((s) -> {}, (error) -> ErrorLogger.getInstance().logError(error));
        disposables.add(disposable);
    }

    /**
     * A referral is accepted only while CashlessManager reports no referral code used yet;
     * otherwise it is shown as wrong. The listener, if set, is told on acceptance.
     */
    private void showReferralValue() {
        if (!CashlessManager.getInstance().isReferralCodeUsed()) {
            statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.black));
            statusText.setText(getContext().getString(R.string.fragment_referral_code_ref_value, CashlessManager.getInstance().getReferralValue()));
            statusText.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onCodeAccepted();
            }
        } else
            showWrongValue();
    }

    private void showPromoValue() {
        statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.black));
        statusText.setText(R.string.fragment_referral_code_promo_value);
        statusText.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onCodeAccepted();
        }
    }

    /**
     * Resets the input colour and hides the status; the hint comes back only for ON_SCREEN with an
     * empty field.
     */
    private void showEmptyState() {
        codeInput.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.black));
        statusText.setVisibility(GONE);
        hintText.setVisibility(FieldState.ON_SCREEN.equals(state) && TextUtils.isEmpty(codeInput.getText()) ? VISIBLE : GONE);
    }

    /**
     * Marks both the input text and the status in red; showEmptyState resets the input colour on
     * the next edit.
     */
    private void showWrongValue() {
        codeInput.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.fragment_referral_code_wrong_value);
        statusText.setVisibility(VISIBLE);
    }

    /**
     * Hides the keyboard and clears the subscription after the base detach, so no pending check
     * updates detached views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        hideKeyboardFrom(codeInput);
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Tints the icon with the accent colour, then sets up the field according to auth state.
     */
    @Override
    public void onViewReady() {
        ResourceUtils.setTint(icon, android.support.v4.content.ContextCompat.getColor(getContext(), R.color.accent));

        setupViews();
    }

    public void setListener(ReferralEditTextListener listener) {
        this.listener = listener;
    }

    public void setState(FieldState state) {
        this.state = state;
    }

    /**
     * Called when a referral or promo code is shown as accepted, including on restore from
     * updateInputText.
     */
    public interface ReferralEditTextListener {
        void onCodeAccepted();
    }
}
