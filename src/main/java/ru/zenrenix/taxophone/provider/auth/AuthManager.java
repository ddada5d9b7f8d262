/*
 * Handles phone-based sign-in. It wraps the blocking AuthApi calls in RxJava Singles, reads stored
 * credentials from AuthPrefs and turns server settings from AuthValidator into yes/no answers.
 * When the server accepts a sign-in, the token is stored and authSubject completes, which is how
 * other code learns that sign-in finished. Code checks go through AuthSession, so only one check
 * runs at a time. The Singles do nothing until subscribed and pick no scheduler, so the caller
 * decides where the network work runs.
 */
package ru.zenrenix.taxophone.provider.auth;

import android.text.TextUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth.data.AuthApi;
import ru.zenrenix.taxophone.provider.auth.data.AuthSession;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthValidator;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;

public class AuthManager {

    /**
     * The field is volatile so that a thread skipping the synchronized block still sees a fully
     * built instance.
     */
    private static volatile AuthManager instance;

    public static AuthManager getInstance() {

        if (AuthManager.instance == null) {
            synchronized (AuthManager.class) {
                if (AuthManager.instance == null) {
                    AuthManager.instance = new AuthManager();
                }
            }
        }

        return AuthManager.instance;
    }

    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * This subject completes once sign-in succeeds. Being a BehaviorSubject, it also delivers that
     * completion to later subscribers, until resetAuthSubject swaps in a new one.
     */
    private io.reactivex.subjects.BehaviorSubject authSubject;
    private AuthApi authApi;
    private AuthSession session;

    private boolean paused;

    private AuthManager() {
        this.disposables = new io.reactivex.disposables.CompositeDisposable();
        this.authSubject = io.reactivex.subjects.BehaviorSubject.create();
        this.authApi = new AuthApi();
        this.session = new AuthSession();
    }

    /**
     * Requests a new code for the stored phone and name, with an empty reason and needSave true.
     * authenticate uses it when the phone check fails.
     */
    private Single<Boolean> retryAuth() {
        return sendAuthCode(getPhoneNumber(), getUserName(), "", true);
    }

    private int getCurrentPolicyVersion() {
        return AuthValidator.getPrivacyPolicyVersion();
    }

    /**
     * Maps a result code to a localized message. Code 100 gets the network error text, 101 to 103
     * get their own texts, and any other code gets the generic auth error.
     */
    private String errorMessage(int code) {
        String errorMessage = TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error);
        switch (code) {
            case 100:
                errorMessage = TaxophoneApplication.getInstance().getString(R.string.dialog_network_error_msg);
                break;
            case 101:
                errorMessage = TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error_101);
                break;
            case 103:
                errorMessage = TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error_103);
                break;
            case 102:
                errorMessage = TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error_102);
                break;
        }
        return errorMessage;
    }

    public Single<Boolean> checkAuthCode(String code, String phone) {
        // When beginAuth emits true, the chain fails with AuthInProgressException before any
        // request is made. Otherwise the emitted value is the server's yes or no for the phone and
        // code.
        return session.beginAuth().flatMap((Function<Boolean, SingleSource<? extends Boolean>>) beginAuthResult -> {
            if (beginAuthResult) throw new AuthSession.AuthInProgressException();
            return Single.fromCallable(() -> authApi.checkCode(phone, code));
        }).doOnSuccess((Consumer<Boolean>) checkCodeResult -> {
            // finishAuth runs on any answer, so a wrong code can be entered again.
            session.finishAuth();
        });
    }

    /**
     * Any nonzero code fails the Single with an IOException carrying the errorMessage text; for
     * example, 101 yields the 101 message. Push registration runs only for code 0.
     */
    public Single<Boolean> register(String phone, String name, String firstName, String lastName, boolean agreement) {
        return Single.fromCallable(() -> authApi.registerUser(phone, name, firstName, lastName, agreement))
                .map(code -> {
                    if (code != 0) throw new IOException(errorMessage(code));
                    return true;
                })
                .doOnSuccess((Consumer<Boolean>) c -> PushManager.getInstance().registerDevice());
    }

    /**
     * Only code 0 emits true. Other codes still emit false as a success, so push registration runs
     * for them too.
     */
    public Single<Boolean> sendAuthCode(String phone, String name, String reason, boolean needSave) {
        return Single.fromCallable(() -> authApi.requestAuthCode(phone, name, reason, needSave))
                .map(code -> code == 0)
                .doOnSuccess((Consumer<Boolean>) c -> PushManager.getInstance().registerDevice());
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isValidLogin(String login) {
        return AuthValidator.isEmailAcceptable(login);
    }

    /**
     * The phone is read from prefs when authenticate is called, but the check runs on
     * subscription. If the check fails, the result comes from retryAuth, so true then means a new
     * code was requested. authSubject completes only on the direct success path.
     */
    public Single<Boolean> authenticate() {
        ErrorLogger.getInstance().log(AuthManager.class, "LOADING", "I started");
        String phone = AuthPrefs.getPhoneNumber();
        return Single.fromCallable(() -> authApi.checkPhone(phone))
                .flatMap((Function<Boolean, SingleSource<? extends Boolean>>) success -> {
                    if (!success) return retryAuth();
                    authSubject.onComplete();
                    return Single.just(true);
                });
    }

    public boolean isValidPhone(String login) {
        return AuthValidator.isValidPhone(login);
    }

    public String getSessionId() {
        return session.getSessionId();
    }

    public String getAuthToken() {
        return AuthPrefs.getAuthToken();
    }

    public String getPhoneNumber() {
        return AuthPrefs.getPhoneNumber();
    }

    public String getUserName() {
        return AuthPrefs.getUserName();
    }

    public boolean hasAuthToken() {
        return !TextUtils.isEmpty(getAuthToken());
    }

    public String getPhoneMask() {
        return AuthValidator.getPhoneMask();
    }

    /**
     * True only when no token is stored and the server forces registration.
     */
    public boolean needsRegistration() {
        return !hasAuthToken() && AuthValidator.isForcedRegistration();
    }

    public boolean isFastAuthVerifyEnabled() {
        return !AuthValidator.isFastAuthVerifyDisabled();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCallForAuthCode() {
        return AuthValidator.isCallForAuthCode();
    }

    /**
     * Any difference counts, not only an older stored version. A policy never accepted reads as 0,
     * so a server version of 3 makes this true until acceptPrivacyPolicy stores 3.
     */
    public boolean isPrivacyPolicyOutdated() {
        return AuthPrefs.getPrivacyPolicyVersion() != getCurrentPolicyVersion();
    }

    public void acceptPrivacyPolicy() {
        AuthPrefs.setPrivacyPolicyVersion(getCurrentPolicyVersion());
    }

    public void clearSubscriptions() {
        disposables.clear();
    }

    public boolean isEmailCheckOff() {
        return AuthValidator.isEmailCheckOff();
    }

    public boolean isEmailCheckOptional() {
        return AuthValidator.isEmailCheckOptional();
    }

    public boolean isEmailCheckRequired() {
        return AuthValidator.isEmailCheckRequired();
    }

    /**
     * Both email checks need a stored token. They then depend on the check mode and an empty
     * client email.
     */
    public boolean isEmailSetupNeeded() {
        return hasAuthToken() && AuthValidator.isEmailSetupNeeded();
    }

    public boolean isEmailVerifyNeeded() {
        return hasAuthToken() && AuthValidator.isEmailVerifyNeeded();
    }

    public void clearAuthToken() {
        AuthPrefs.setAuthToken("");
    }

    public boolean isEmailInformingDue() {
        return AuthPrefs.shouldShowEmailInformingAlert();
    }

    public void markEmailInformed() {
        AuthPrefs.saveEmailInformingAlertVersion();
    }

    public io.reactivex.subjects.BehaviorSubject getAuthSubject() {
        return authSubject;
    }

    /**
     * Code holding the old subject keeps the completed one. Only callers of getAuthSubject after
     * this get the new one.
     */
    public void resetAuthSubject() {
        authSubject = io.reactivex.subjects.BehaviorSubject.create();
    }

    /**
     * If no subject exists, one is created first and then completed.
     */
    public void signalAuthSubject() {
        if (authSubject == null) {
            authSubject = io.reactivex.subjects.BehaviorSubject.create();
        }
        authSubject.onComplete();
    }

}
