package ru.zenrenix.taxophone.jobs;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.push_provider.PushReceiver;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.dialogs.EmailInformingDialog;
import stubserver.AccountEndpoints;
import stubserver.CatalogEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.PHONE;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.autoSelectCity;
import static ru.zenrenix.taxophone.TestSupport.nextScreen;
import static ru.zenrenix.taxophone.TestSupport.poll;
import static ru.zenrenix.taxophone.TestSupport.newAppRun;
import static ru.zenrenix.taxophone.TestSupport.selectService;
import static ru.zenrenix.taxophone.TestSupport.signIn;
import static ru.zenrenix.taxophone.TestSupport.text;

/** J8, J13, J14, J16, J17, J22, J45, J46 through their screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class)
public class MoreJobsTest {

    @Rule
    public final StubRule server = new StubRule();
    private AccountEndpoints accounts;
    private CatalogEndpoints.Profile profile;

    @Before
    public void setUp() throws Exception {
        accounts = server.area(AccountEndpoints.class);
        profile = server.area(CatalogEndpoints.class).profiles.get("1");
        newAppRun(ClientInfoRepository.class);
    }

    /** Service 1 chosen, with its settings and company config loaded as at start-up (J2). */
    private void loadService() {
        selectService("1");
        AppSettings.getInstance().fetchCustomization().blockingAwait();
        ContactProvider.getInstance().fetchConfig(OrderManager.getInstance().findSelectedOrder().getCompanyId()).blockingGet();
    }

    /** The main screen after a start with nothing else due (privacy, guides, discounts). */
    private MainActivity mainScreen() throws Exception {
        autoSelectCity();
        AuthPrefs.setPrivacyPolicyVersion(1);
        OptionsProvider options = OptionsProvider.getInstance();
        options.markGuidesShown();
        options.updateDiscountTime();
        options.setDiscountFileName(options.getCurrentFileName());
        Intent intent = nextScreen(Robolectric.buildActivity(InitialActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** J8: with the e-mail optional, a signed-in client without e-mail is told once at start; "yes" opens sign-in. */
    @Test
    public void emailInformingAtStart() throws Exception {
        profile.setting("email_for_sending_check", 1);
        signIn(accounts);
        MainActivity main = mainScreen();
        EmailInformingDialog dialog = poll(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof EmailInformingDialog) return (EmailInformingDialog) f;
            }
            return null;
        });
        assertNotNull("no e-mail informing dialog", dialog);
        assertFalse(AuthManager.getInstance().isEmailInformingDue());

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AuthActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    /**
     * J45: a news push sent to the receiver of a process that has not loaded the services is shown;
     * its tap goes through the start screen to the main screen, which opens the news.
     */
    @Test
    public void newsPushOpensTheNews() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushReceiver.ACTION).putExtra("type", "news"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        MainActivity main = mainScreen();
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(InitialActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(NewsActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    /** J22: the map's location button asks the main screen for a fix, which first asks for the permission. */
    @Test
    public void myLocationAsksForPermission() throws Exception {
        MainActivity main = mainScreen();
        assertNull(shadowOf(main).getLastRequestedPermission());
        main.findViewById(R.id.find_current_location_button).performClick();
        await(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** J8: the About switch sends the choice and the client stays signed in; once accepted the local e-mail is dropped. */
    @Test
    public void emailInformingSwitch() throws Exception {
        loadService();
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.sendAuthCode(PHONE, "Ivan", "ivan@mail.example", true).blockingGet());
        assertTrue(auth.checkAuthCode(accounts.codeFor(PHONE), PHONE).blockingGet());

        AboutCompanyActivity about = Robolectric.buildActivity(AboutCompanyActivity.class).setup().get();
        SwitchCompat email = about.findViewById(R.id.email_info_switcher);
        // The server's flag, sent back with the client info, turns the switch on.
        await(email::isChecked);
        email.performClick();

        await(() -> !email.isEnabled());
        assertFalse(accounts.clients.get(PHONE).useEmailInforming);
        assertEquals("", ClientInfoRepository.getInstance().getEmail());
        assertEquals(accounts.clients.get(PHONE).token, auth.getAuthToken());
    }

    /** J16: personal-data request by mail to the company, app settings page, push switch. */
    @Test
    public void aboutScreen() {
        loadService();
        AboutCompanyActivity about = Robolectric.buildActivity(AboutCompanyActivity.class).setup().get();

        about.findViewById(R.id.personal_data_request).performClick();
        assertEquals("mailto:office@taxi.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.gps_request_switcher).performClick();
        Intent settings = shadowOf(about).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + about.getPackageName(), settings.getDataString());
        assertTrue(((SwitchCompat) about.findViewById(R.id.push_request_switcher)).isChecked());
        about.findViewById(R.id.push_request_switcher).performClick();
        assertFalse(PushManager.getInstance().isPushEnabled());
    }

    /** J13: another city from the menu drops the service's data and starts over in that city. */
    @Test
    public void otherCityFromMenu() throws Exception {
        profile.city(2, "Томск", true, new double[]{56.4, 84.9}, new double[]{56.5, 85.1});
        loadService();
        OrderManager catalogue = OrderManager.getInstance();
        catalogue.selectItem(catalogue.getItems(true).get(0));
        Intent[] sent = new Intent[1];
        SelectCityActivity.startFromMenu(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        });

        SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, sent[0]).setup().get();
        ListView list = cities.findViewById(R.id.select_city_list);
        assertEquals(2, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 1, 1);

        assertEquals(InitialActivity.class.getName(), nextScreen(cities).getComponent().getClassName());
        assertEquals("Томск", catalogue.getCurrentItem().getName());
        assertNull(AppSettings.getInstance().getCustomization());
    }

    /** J14: the company text from the service settings; a mail link in it opens a mail app. */
    @Test
    public void taxiCompanyScreen() {
        loadService();
        TaxiCompanyActivity company = Robolectric.buildActivity(TaxiCompanyActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) company.findViewById(R.id.web_content_container)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>" + profile.name + "</p>"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:office@taxi.example"));
        Intent mail = shadowOf(company).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@taxi.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** J17: the tariffs of the company config, shown as text. */
    @Test
    public void tariffsScreen() {
        loadService();
        TariffsActivity tariffs = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        assertTrue(text(tariffs, R.id.text_content).contains("Посадка 100, км 20"));
    }

    /** J46: a failed load behind a screen is logged with its error; the screen carries on. */
    @Test
    public void failuresAreLogged() throws Exception {
        loadService();
        signIn(accounts);
        server.stop();
        AboutCompanyActivity about = Robolectric.buildActivity(AboutCompanyActivity.class).setup().get();

        await(() -> ShadowLog.getLogsForTag("Taxophone").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.throwable != null));
        assertTrue(ShadowLog.getLogsForTag("ClientInfoRepository").stream().anyMatch(l -> l.msg.startsWith("LOADING")));
        // Without client info the e-mail switch is set up all the same, off.
        assertFalse(about.findViewById(R.id.email_info_switcher).isEnabled());
        server.start();
    }
}
