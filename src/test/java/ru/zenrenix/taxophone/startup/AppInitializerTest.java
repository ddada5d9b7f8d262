/*
 * Checks two AppInitializer behaviours against the stub server. First, the static version check
 * compares the installed version code with min_version from the saved customisation. Second, a
 * failing request at any of five start-up routes must end initialisation with an error on the init
 * subject. Customisation and the client profile are built by parsing small JSON strings with Gson,
 * so only the fields under test are set.
 */
package ru.zenrenix.taxophone.startup;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.prefs.Preferences;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import stubserver.AccountEndpoints;
import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.autoSelectCity;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.newAppRun;
import static ru.zenrenix.taxophone.TestSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    @Rule
    public final StubRule server = new StubRule();

    @Test
    public void appVersionIsCheckedAgainstTheServerMinimum() throws Exception {
        Context context = RuntimeEnvironment.application;
        // Using the installed version code keeps the test independent of the build's actual
        // version.
        int installed = Preferences.getVersionCode(context);

        AppSettings.getInstance().saveCustomization(settingsWithMinVersion(installed));
        // A minimum equal to the installed code is supported, and one above is not, so the
        // boundary is inclusive.
        assertTrue(AppInitializer.isAppVersionSupported(context));

        AppSettings.getInstance().saveCustomization(settingsWithMinVersion(installed + 1));
        assertFalse(AppInitializer.isAppVersionSupported(context));
    }

    /** J2: a signed-in start whose load fails ends the initialisation with that error instead of hanging. */
    @Test
    public void failedLoadEndsInitialisationWithItsError() throws Exception {
        // No timestamps: every cache is stale, so each step fetches.
        ClientProfile profile = new Gson().fromJson("{\"id\":\"1\",\"company_id\":\"1\"}", ClientProfile.class);
        // One round per route, failing only that route each time, so the error path of each load
        // step is checked separately.
        for (String route : new String[]{"/api/crew_groups", "/api/tariff_settings", "/api/customization",
                "/api/config", "/api/client_info"}) {
            // A new server brings back the route the previous round failed.
            server.stop();
            server.start();
            // fail(5, "down") answers with a nonzero code, which the load must treat as a failure.
            server.route(route, request -> StubServer.fail(5, "down"));
            // Each round resets the app, signs in and selects a city again, so initialisation runs
            // as a signed-in start every time.
            newAppRun();
            signIn(server.area(AccountEndpoints.class));
            autoSelectCity();
            AppInitializer.getInstance().initialize(profile);
            // Waits for an error, not a value. If a step swallowed its failure, the wait would not
            // be met.
            await(() -> AppInitializer.getInstance().getInitSubject().hasThrowable());
        }
    }

    /**
     * Parses {"min_version":N}, leaving every other customisation field at its default.
     */
    private static CustomizationInfo settingsWithMinVersion(int version) {
        return new Gson().fromJson("{\"min_version\":" + version + "}", CustomizationInfo.class);
    }
}
