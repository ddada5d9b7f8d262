/*
 * Tests the start-up route from InitialActivity, through city or service choice, to MainActivity,
 * plus the main screen's dialogs, its drawer and the routing run again after sign-in. Robolectric
 * does not launch started activities. So each step reads the intent the previous screen started
 * with nextScreen, and open() asserts its class and builds that activity from it. setUp takes
 * profile "1" from the stub catalogue and calls newAppRun. Each test changes the profile (a second
 * city, a work status, a minimum version) before building the first screen, because
 * InitialActivity loads the catalogue when it starts.
 */
package ru.zenrenix.taxophone.start;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.options.storage.DiscountScreenPrefs;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AddressHistoryActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.ExitActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.map.BaseMapView;
import stubserver.AccountEndpoints;
import stubserver.CatalogEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.PHONE;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.nextScreen;
import static ru.zenrenix.taxophone.TestSupport.poll;
import static ru.zenrenix.taxophone.TestSupport.newAppRun;

/**
 * The qualifiers fix a 360x640dp xhdpi screen, so layouts resolve for one known size and density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * The stub server answers the catalogue and account calls. The retry test stops and restarts
     * it.
     */
    @Rule
    public final StubRule server = new StubRule();
    private CatalogEndpoints catalog;
    private CatalogEndpoints.Profile profile;

    @Before
    public void setUp() throws Exception {
        catalog = server.area(CatalogEndpoints.class);
        // The tests edit this profile in place to change what the app loads at start.
        profile = catalog.profiles.get("1");
        // Runs before any activity is built, so its effects are in place when InitialActivity
        // starts.
        newAppRun();
    }

    @Test
    public void freshStartWithTwoCitiesAsksForTheCityThenOpensTheMainScreen() throws Exception {
        // With a second city in profile "1", the start cannot pick the city alone and must open
        // the city list.
        profile.city(2, "Томск", true, new double[]{56.4, 84.9}, new double[]{56.5, 85.1});

        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Activity cities = open(nextScreen(initial), SelectCityActivity.class);
        ListView list = cities.findViewById(R.id.select_city_list);
        assertEquals(2, list.getCount());
        // Position 1 is the added city, as the later check on the current item's name confirms.
        list.performItemClick(null, 1, 1);

        // Choosing a city starts InitialActivity again, and that one goes on to the main screen.
        Activity restarted = open(nextScreen(cities), InitialActivity.class);
        MainActivity main = (MainActivity) open(nextScreen(restarted), MainActivity.class);
        OrderManager catalogue = OrderManager.getInstance();
        assertEquals("Томск", catalogue.getCurrentItem().getName());
        // Once the choice is applied, no pending item may remain.
        assertNull(catalogue.getPendingItem());
        assertNotNull(main.findViewById(R.id.nav_view));
        ViewGroup map = main.findViewById(R.id.main_activity_map_view_container);
        // The map container's first child must be a BaseMapView, showing that the main screen
        // attached its map.
        assertTrue(map.getChildAt(0) instanceof BaseMapView);
    }

    @Test
    public void cityServedByTwoServicesAsksForTheServiceAndTakesItsCopyOfTheCity() throws Exception {
        // A second service, profile "2", serving its own city 7 makes the app ask for the service
        // instead of the city.
        catalog.addProfile("2", "Такси Север", "2", "+79000000021")
                .city(7, "Северск", true, new double[]{56.55, 84.80}, new double[]{56.65, 85.00});

        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Activity services = open(nextScreen(initial), SelectVtmActivity.class);
        ListView list = services.findViewById(R.id.select_vtm_list);
        assertEquals(2, list.getCount());
        // Picks the second service. The checks below expect service "2" and city id 7, so the app
        // must take that service's copy of the city.
        list.performItemClick(null, 1, 1);

        // Same chain as the city case, written in one line: the service list, then InitialActivity
        // again, then the main screen.
        open(nextScreen(open(nextScreen(services), InitialActivity.class)), MainActivity.class);
        OrderManager catalogue = OrderManager.getInstance();
        assertEquals("2", catalogue.findSelectedOrder().getId());
        assertEquals(7, catalogue.getCurrentItem().getId());
    }

    @Test
    public void failedCatalogueLoadOffersRetry() throws Exception {
        // With the server down, the catalogue request fails and the initial screen must show its
        // error group.
        server.stop();
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        View error = initial.findViewById(R.id.initial_error_group);
        await(() -> error.getVisibility() == View.VISIBLE);

        // The server is restarted before the retry click, so the second attempt succeeds and the
        // main screen opens.
        server.start();
        initial.findViewById(R.id.initial_retry_button).performClick();
        open(nextScreen(initial), MainActivity.class);
    }

    @Test
    public void workStatusOtherThanOkShowsCallAndExitDialogWhoseExitLeavesTheApp() throws Exception {
        // A work status other than OK, here 2, must make the main screen show the call-and-exit
        // dialog once loaded.
        profile.workStatus = 2;
        MainActivity main = startToMainScreen();

        DialogFragment dialog = waitForDialog(main, "CALL_AND_EXIT_DIALOG_TAG");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the exit activity's start is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(ExitActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        // The main screen must also finish, so the app actually leaves rather than keeping it
        // behind the exit screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void minimumVersionAboveTheAppsShowsDeprecatedVersionDialog() throws Exception {
        // A minimum far above the installed version code must bring up the deprecated-version
        // dialog.
        profile.minVersion = 1000;
        MainActivity main = startToMainScreen();

        waitForDialog(main, "DEPRECATED_VERSION_DIALOG_TAG");
    }

    @Test
    public void drawerOpensTheScreens() throws Exception {
        MainActivity main = startToMainScreen();
        NavigationView navigation = main.findViewById(R.id.nav_view);

        // Each pair maps a drawer menu id to the activity that item must start.
        Object[][] items = {{R.id.nav_item_about, AboutCompanyActivity.class},
                {R.id.nav_item_address_history, AddressHistoryActivity.class},
                {R.id.nav_item_city, SelectCityActivity.class},
                {R.id.nav_item_company, TaxiCompanyActivity.class}};
        for (Object[] item : items) {
            // performIdentifierAction runs the item's handler as a tap would. nextScreen then
            // takes each start in turn, so each item is checked against its own intent.
            navigation.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertEquals(((Class<?>) item[1]).getName(), nextScreen(main).getComponent().getClassName());
        }
    }

    /**
     * J3: signing in from the main screen runs the start-up routing again, which opens only its
     * first due screen: the privacy policy, not the discounts deferred before the sign-in.
     */
    @Test
    public void signInOpensOnlyTheFirstDueStartupScreen() throws Exception {
        // Marking the guides as shown keeps GuidesActivity from being started over the main
        // screen, so the only later start comes from the sign-in.
        DiscountScreenPrefs.markGuidesShown();
        MainActivity main = (MainActivity) open(nextScreen(Robolectric.buildActivity(InitialActivity.class).setup().get()), MainActivity.class);
        // Waits for the first initialisation to finish before signing in, so only the routing
        // triggered by the sign-in is under test.
        await(() -> AppInitializer.getInstance().getInitSubject().hasValue());
        ShadowLooper.idleMainLooper();

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.auth_phone)).setText("9001234567");
        ((EditText) auth.findViewById(R.id.auth_email)).setText("ivan@example.com");
        auth.findViewById(R.id.auth_button).performClick();
        // The code field appears only after the first click has sent the phone and email to the
        // stub.
        await(() -> auth.findViewById(R.id.auth_code).getVisibility() == View.VISIBLE);
        ((EditText) auth.findViewById(R.id.auth_code)).setText(server.area(AccountEndpoints.class).codeFor(PHONE));
        auth.findViewById(R.id.auth_button).performClick();
        // A value on the data subject marks the post-sign-in load as done. Idling then lets the
        // routing start its screen.
        await(() -> AppInitializer.getInstance().getDataSubject().hasValue());
        ShadowLooper.idleMainLooper();
        // The first start must be the privacy screen. The null that follows shows that the
        // deferred discounts screen was not also opened.
        assertEquals(PrivacyVersionUpdatedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A fresh start with one city and one service goes straight to the main screen, which opens
     * the unseen guides over itself once the service is loaded.
     */
    private MainActivity startToMainScreen() throws Exception {
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        MainActivity main = (MainActivity) open(nextScreen(initial), MainActivity.class);
        // The helper reads the guides start here, so the caller's next nextScreen sees only later
        // starts.
        assertEquals(GuidesActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        return main;
    }

    /**
     * Fails with a clear message if nothing was started, then checks the started class. It builds
     * the activity with the same intent so its extras reach the new screen.
     */
    private static Activity open(Intent intent, Class<? extends Activity> expected) {
        assertNotNull("no screen opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static DialogFragment waitForDialog(MainActivity activity, String tag) throws Exception {
        // The dialog appears only after an asynchronous load, so poll keeps retrying the tag
        // lookup. A null result after polling fails the assertion below.
        DialogFragment dialog = poll(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertNotNull("no dialog " + tag, dialog);
        return dialog;
    }
}
