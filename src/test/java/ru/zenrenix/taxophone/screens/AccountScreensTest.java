/*
 * Robolectric tests of the account screens: sign-in with a code, registration, accepting the
 * privacy policy, choosing a language, and the guide and discount pages. Each test sets the stub
 * service's settings through selectService or settings JSON, drives views by entering text and
 * clicking, and uses await for asynchronous results. It then checks the AuthManager, LocaleManager
 * and OptionsProvider singletons and what the stub server recorded.
 */
package ru.zenrenix.taxophone.screens;

import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.startup.identity.AppIdProvider;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.DiscountsActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import stubserver.AccountEndpoints;
import stubserver.ContentEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.PHONE;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.selectService;
import static ru.zenrenix.taxophone.TestSupport.settings;
import static ru.zenrenix.taxophone.TestSupport.text;

/** J7, J9, J12, J41, J42 through their screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * A new stub server for each test; accounts exposes its clients and the sign-in codes it
     * issues.
     */
    @Rule
    public final StubRule server = new StubRule();
    private AccountEndpoints accounts;

    @Before
    public void setUp() {
        accounts = server.area(AccountEndpoints.class);
    }

    /**
     * A JSON fragment without braces, so tests can add more keys; its backslashes are doubled once
     * for Java and once for JSON, so the pattern reaches the app with single backslashes.
     */
    private static final String PHONE_SETTINGS = "\"phone_mask\":\"+7 (###) ###-##-##\","
            + "\"phone_regexp\":\"^\\\\+7 \\\\(\\\\d{3}\\\\) \\\\d{3}-\\\\d{2}-\\\\d{2}$\"";

    /** The intent that AuthActivity.startFromOrder sends. */
    private static Intent fromOrder() {
        // The intent is captured instead of started, through an array that the anonymous wrapper
        // can assign; the result stays null if startFromOrder sends nothing.
        Intent[] sent = new Intent[1];
        AuthActivity.startFromOrder(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        });
        return sent[0];
    }

    private static void click(AuthActivity activity) {
        activity.findViewById(R.id.auth_button).performClick();
    }

    private static void enter(AuthActivity activity, int id, String value) {
        ((android.widget.EditText) activity.findViewById(id)).setText(value);
    }

    /** J7, with the stub service's settings: the phone takes the mask, the e-mail is checked, a wrong code keeps the screen. */
    @Test
    public void signInWithCode() throws Exception {
        // Service 1's customization supplies the phone mask and pattern that the steps below rely
        // on.
        selectService("1");
        AppSettings.getInstance().fetchCustomization().blockingAwait();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, fromOrder()).setup().get();

        enter(activity, R.id.auth_phone, "900123");
        // The mask is applied as the user types, so a partial number gets a partial mask.
        assertEquals("+7 (900) 123", text(activity, R.id.auth_phone));
        click(activity);
        // An incomplete number is refused locally with the wrong-phone message.
        assertEquals(activity.getString(R.string.auth_wrong_phone), text(activity, R.id.auth_error));

        enter(activity, R.id.auth_phone, "+7 (900) 1234567");
        // Ten digits after +7 fill the whole mask.
        assertEquals("+7 (900) 123-45-67", text(activity, R.id.auth_phone));
        enter(activity, R.id.auth_email, "ivan@");
        click(activity);
        assertEquals(activity.getString(R.string.auth_wrong_email), text(activity, R.id.auth_error));
        enter(activity, R.id.auth_email, "ivan@example.com");
        click(activity);
        // The code field appears only after the server accepts the phone and e-mail.
        await(() -> activity.findViewById(R.id.auth_code).getVisibility() == View.VISIBLE);

        // Adding a digit to the issued code makes it wrong.
        enter(activity, R.id.auth_code, accounts.codeFor(PHONE) + "1");
        click(activity);
        await(() -> activity.findViewById(R.id.auth_error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.auth_wrong_code), text(activity, R.id.auth_error));
        assertFalse(activity.isFinishing());

        enter(activity, R.id.auth_code, accounts.codeFor(PHONE));
        click(activity);
        await(activity::isFinishing);
        // On success, the token the stub issued for the phone becomes the app's token.
        assertEquals(accounts.clients.get(PHONE).token, AuthManager.getInstance().getAuthToken());
        // The order that asked for the sign-in goes on.
        assertTrue(AuthManager.getInstance().isPaused());
    }

    /** J7: registration where the server asks for it; leaving unsigned drops the pending order. */
    @Test
    public void registration() throws Exception {
        // forced_registration makes the screen show the registration fields at once.
        settings("{" + PHONE_SETTINGS + ",\"forced_registration\":true}");
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, fromOrder()).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_register_group).getVisibility());

        enter(activity, R.id.auth_phone, "9001234567");
        enter(activity, R.id.auth_first_name, "Ivan");
        // This first attempt leaves the agreement box unchecked and gets the text for error 103.
        click(activity);
        await(() -> activity.findViewById(R.id.auth_error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.activity_end_auth_error_103), text(activity, R.id.auth_error));
        // Leaving the screen that was opened for an order, without signing in, clears the paused
        // state.
        activity.onBackPressed();
        assertFalse(AuthManager.getInstance().isPaused());

        // Built without the order intent; with the agreement checked, the same details register
        // the client.
        AuthActivity second = Robolectric.buildActivity(AuthActivity.class).setup().get();
        enter(second, R.id.auth_phone, "9001234567");
        enter(second, R.id.auth_first_name, "Ivan");
        ((CheckBox) second.findViewById(R.id.auth_agreement)).setChecked(true);
        click(second);
        await(second::isFinishing);
        assertEquals(accounts.clients.get(PHONE).token, AuthManager.getInstance().getAuthToken());
        // The first name reaches the stub's client record.
        assertEquals("Ivan", accounts.clients.get(PHONE).firstName);
    }

    /** J9: accepting the new policy version ends the "outdated" state. */
    @Test
    public void privacyPolicyAccepted() {
        // A policy version in the settings marks the stored acceptance as outdated.
        settings("{\"privacy_policy_version\":3}");
        assertTrue(AuthManager.getInstance().isPrivacyPolicyOutdated());
        PrivacyVersionUpdatedActivity activity =
                Robolectric.buildActivity(PrivacyVersionUpdatedActivity.class).setup().get();
        // Accepting records the new version and closes the screen.
        activity.findViewById(R.id.web_content_accept).performClick();
        assertFalse(AuthManager.getInstance().isPrivacyPolicyOutdated());
        assertTrue(activity.isFinishing());
    }

    /** J12: the chosen language is saved, sent to the server and shown by the screens. */
    @Test
    public void chosenLanguageIsSent() throws Exception {
        ContentEndpoints content = server.area(ContentEndpoints.class);
        ActivityController<SelectLangActivity> screen = Robolectric.buildActivity(SelectLangActivity.class).setup();
        SelectLangActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.select_lang_list);
        // The language list fills asynchronously, so the adapter may still be missing right after
        // setup.
        await(() -> list.getAdapter() != null);

        List<LocaleOption> options = LocaleManager.getInstance().getLocales().blockingGet();
        // Finds the first "de" option that is not the system entry; the loop has no bound, so it
        // fails with an index error if no such option exists.
        int german = 0;
        while (!"de".equals(options.get(german).getCode()) || options.get(german).getType() == LocaleOption.LocaleType.SYSTEM) {
            german++;
        }
        // The adapter lists items in the same order as getLocales, so the same index names the
        // language.
        assertEquals("Deutsch", list.getAdapter().getItem(german));
        // Simulates a tap, passing the position as the row id too.
        list.getOnItemClickListener().onItemClick(list, null, german, german);

        // The stub records the language per app id, so the wait ends once the choice has been
        // sent.
        await(() -> "de".equals(content.languages.get(AppIdProvider.getAppId())));
        assertTrue(LocaleManager.getInstance().isCurrentLocale(options.get(german)));
        // The open screen and a newly built one both show German titles after the switch.
        assertEquals("Sprache", text(screen.get(), R.id.top_bar_title));
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        assertEquals("Guthaben", text(balance, R.id.top_bar_title));
    }

    /** J41, J42: the bundled guide pages; closing them opens the due discounts page, then shown. */
    @Test
    public void guidesThenDiscounts() {
        selectService("1");
        GuidesActivity guides = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        // One bundled guide page; once the guides have been shown, they are no longer due.
        assertEquals(1, ((ViewPager) guides.findViewById(R.id.guides_pager)).getAdapter().getCount());
        assertFalse(OptionsProvider.getInstance().shouldShowGuides());

        // Service 1 has unseen discounts, so closing the guides opens the discounts page next.
        assertTrue(OptionsProvider.getInstance().hasNewDiscounts());
        guides.findViewById(R.id.guides_close).performClick();
        Intent next = Shadows.shadowOf(guides).getNextStartedActivity();
        assertEquals(DiscountsActivity.class.getName(), next.getComponent().getClassName());
        // Showing that page with the intent it was given marks the discounts as seen.
        Robolectric.buildActivity(DiscountsActivity.class, next).setup();
        assertFalse(OptionsProvider.getInstance().hasNewDiscounts());
    }
}
