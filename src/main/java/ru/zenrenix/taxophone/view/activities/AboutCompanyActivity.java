/*
 * A settings screen with privacy links and three switches: location permission, push notifications
 * and email informing. The location switch shows whether fine or coarse location is granted and is
 * re-read on every resume. While the screen is resumed, toggling it opens this app's system
 * details page instead of changing anything here. The push switch writes straight to PushManager.
 * The email switch is set up by loadEmailSettings and updateEmailSection, and each user toggle
 * sends a request whose result clears the stored email or reverts the switch. All requests share
 * one CompositeDisposable that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

public class AboutCompanyActivity extends BaseActivity {

    private SwitchCompat gpsSwitch;
    private SwitchCompat emailSwitch;
    private SwitchCompat pushSwitch;

    /**
     * Holds the email request and client-info load; clearing it in onDestroy disposes them, so
     * their main-thread callbacks stop reaching views after destroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * No extras are passed, because the screen reads all its state from the singleton managers.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutCompanyActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_company);

        TextView privacyLink = findViewById(R.id.privacy_content);
        privacyLink.setOnClickListener(v -> PrivacyPolicyActivity.start(AboutCompanyActivity.this));

        TextView personalDataRequestLink = findViewById(R.id.personal_data_request);
        personalDataRequestLink.setOnClickListener(v -> sendPersonalDataRequest());

        gpsSwitch = findViewById(R.id.gps_request_switcher);
        pushSwitch = findViewById(R.id.push_request_switcher);
        emailSwitch = findViewById(R.id.email_info_switcher);

        setupTopBar();
        setupPushSwitch();
        loadEmailSettings();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Makes the listener inert before the screen leaves the foreground, so the setChecked call
        // in the next onResume cannot launch settings.
        bindGpsSwitch (false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // updateGpsSwitch must run before bindGpsSwitch(true): the inert listener from onPause (or
        // none, on first start) is still set, so this setChecked does not reopen settings. If the
        // two lines were swapped, every resume where the permission changed would open the
        // settings page again.
        updateGpsSwitch();
        bindGpsSwitch(true);
    }

    // While unbound the listener stays set but does nothing, so programmatic changes don't open settings
    private void bindGpsSwitch (boolean bind) {
        // Each call replaces the previous listener, and the lambda captures bind at that moment. A
        // bound toggle leaves the switch in the user's position until the next onResume resets it
        // from the real permission state.
        gpsSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (bind) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package-scheme URI with this app's package name selects this app's own details
                // page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing when no email is stored. Otherwise sends sendAuthCode with the stored name and
     * phone and the new switch value. On success the local email is cleared; on failure the error
     * is logged and the switch set back.
     */
    private void requestEmailInfo(boolean useEmailInform) {
        String name = AuthManager.getInstance().getUserName();
        String phone = AuthManager.getInstance().getPhoneNumber();
        String email = ClientInfoRepository.getInstance().getEmail();

        if (TextUtils.isEmpty(email)) {
            return;
        }

        // Subscribes on the io scheduler and observes on the main thread, because both callbacks
        // touch emailSwitch.
        Disposable disposable = AuthManager.getInstance()
                .sendAuthCode(phone, name, "", useEmailInform)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearEmailInfo, e -> handleError(e, useEmailInform));

        disposables.add(disposable);
    }

    /**
     * Runs only after a successful request. It disables the switch so no further request can be
     * sent from this screen.
     */
    private void clearEmailInfo(boolean useEmailInform) {
        ClientInfoRepository.getInstance().getClientInfo().setEmail("");
        ClientInfoRepository.getInstance().getClientInfo().setUseEmailInforming(false);

        emailSwitch.setEnabled(false);
    }

    /**
     * Every path ends in updateEmailSection. When the email check is off it runs at once. With an
     * auth token, client info is refreshed first and the section is updated after success or after
     * a logged failure. Without a token it uses whatever the repository already holds.
     */
    private void loadEmailSettings() {
        if (AuthManager.getInstance().isEmailCheckOff()) {
            updateEmailSection();
        } else if(AuthManager.getInstance().hasAuthToken()){
            Disposable disposable = ClientInfoRepository.getInstance()
                    .loadClientInfo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> updateEmailSection(), t -> {
                        ErrorLogger.getInstance().logError(t);
                        updateEmailSection();
                    });
            disposables.add(disposable);
        } else {
            updateEmailSection();
        }
    }


    private void setupPushSwitch() {
        // The stored value is set before the listener is attached, so the initial setChecked does
        // not write back to PushManager.
        pushSwitch.setChecked(PushManager.getInstance().isPushEnabled());
        pushSwitch.setOnCheckedChangeListener((v, isChecked) -> PushManager.getInstance().setPushEnabled(isChecked));
    }

    private void updateGpsSwitch() {
        // Checked if either permission is granted; for example, coarse granted with fine denied
        // still shows the switch as on.
        boolean isFineEnabled = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseEnabled = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        gpsSwitch.setChecked(isFineEnabled || isCoarseEnabled);
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisibility(true, false);
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);
        topBar.setTitle(getString(R.string.activity_about_company_title));
        topBar.setClickListener(v -> onBackPressed());
    }

    /**
     * The email comes from the contact settings for the profile of the selected order, and it
     * opens through whatever app handles a mailto view intent.
     */
    private void sendPersonalDataRequest() {
        ClientProfile profile = OrderManager.getInstance().findSelectedOrder();
        String email = ContactProvider.getInstance().getSettings(profile).getContactInfo().getEmail();
        String mailUri = "mailto:" + email;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailUri));
        startActivity(intent);
    }

    /**
     * The switch goes back to the value before the failed change, without a new request.
     */
    private void handleError(Throwable throwable, boolean useEmailInform) {
        ErrorLogger.getInstance().logError(throwable);
        // setChecked fires the attached listener, so it is detached first and then replaced with a
        // fresh one.
        emailSwitch.setOnCheckedChangeListener(null);
        emailSwitch.setChecked(!useEmailInform);
        emailSwitch.setOnCheckedChangeListener(createEmailSwitchListener());
    }

    private void updateEmailSection() {
        // When the check is optional or off, the switch and both texts are hidden and no email
        // listener is attached.
        if (AuthManager.getInstance().isEmailCheckOptional() || AuthManager.getInstance().isEmailCheckOff()) {
            emailSwitch.setVisibility(View.GONE);
            findViewById(R.id.email_info_msg).setVisibility(View.GONE);
            findViewById(R.id.email_info_comment).setVisibility(View.GONE);
        } else {
            ClientInfo info = ClientInfoRepository.getInstance().getClientInfo();
            // Enabled only when client info holds a non-empty email. Checked only if, in addition,
            // its use-informing flag is set. Null info gives a disabled, unchecked switch. The
            // listener is attached after setChecked so that this initial state sends no request.
            emailSwitch.setEnabled(info != null && !TextUtils.isEmpty(info.getEmail()));
            emailSwitch.setChecked(info != null && !TextUtils.isEmpty(info.getEmail()) && info.isUseEmailInforming());
            emailSwitch.setOnCheckedChangeListener(createEmailSwitchListener());
        }
    }

    private CompoundButton.OnCheckedChangeListener createEmailSwitchListener (){
        return (v, isChecked) -> requestEmailInfo(isChecked);
    }



}
