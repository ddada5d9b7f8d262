/*
 * Tests OrderManager's handling of the stub catalogue: loading it, choosing a city by itself or
 * from a location, and keeping the selection across a simulated restart. A restart resets the
 * OrderManager, AppSettings and CostRepository singletons but keeps the device storage, so a later
 * loadState works from stored data even while the server is stopped. The last test changes what
 * the stub serves for a profile and checks that the customization and cost settings are fetched
 * again only when the profile differs from what is cached. loadState must finish before any
 * selection call is made.
 */
package ru.zenrenix.taxophone.catalog;

import android.location.Location;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.cost.CostRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.customization.CustomizationProvider;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import stubserver.CatalogEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.autoSelectCity;
import static ru.zenrenix.taxophone.TestSupport.resetInstances;

/**
 * Runs under Robolectric, with the stub server's catalogue endpoints changed per test through
 * CatalogEndpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Rule
    public final StubRule server = new StubRule();
    private CatalogEndpoints catalog;

    @Before
    public void setUp() throws Exception {
        // Each test gets the catalogue area of the running stub, so it can add profiles and cities
        // before the app loads.
        catalog = server.area(CatalogEndpoints.class);
        // Starts each test from fresh singletons, whatever an earlier test left in them.
        restart();
    }

    /** A new run of the app: the singletons start empty, the device storage stays. */
    private static OrderManager restart() throws Exception {
        // Only these three singletons are rebuilt; the next getInstance creates a new
        // OrderManager, which then reads its stored state through loadState.
        resetInstances(OrderManager.class, AppSettings.class, CostRepository.class);
        return OrderManager.getInstance();
    }

    private static Location at(double lat, double lon) {
        // The provider name is only a label; the coordinates are all that the nearest-city search
        // uses.
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void catalogueLoadsAndSingleCityIsChosenByItself() {
        OrderManager om = OrderManager.getInstance();
        om.loadState().blockingAwait();

        // With the stub's single city, tryAutoSelect returns false, but the city is left pending
        // and the resolved selection is city 1 with service "1".
        assertFalse(om.tryAutoSelect());
        assertEquals("Северск", om.getPendingItem().getName());
        assertFalse(om.resolveSelection());
        assertEquals(1, om.getCurrentItem().getId());
        assertEquals("1", om.findSelectedOrder().getId());
    }

    @Test
    public void cityIsOfferedByLocationInsideItsBoundary() throws Exception {
        // A second service: a large city around the first one's area and a small one inside it.
        catalog.addProfile("2", "Такси Север", "2", "+79000000021")
                .city(7, "Область", true, new double[]{56.0, 84.0}, new double[]{56.0, 86.0},
                        new double[]{57.0, 86.0}, new double[]{57.0, 84.0})
                .city(8, "Посёлок", true, new double[]{56.70, 85.40}, new double[]{56.70, 85.50},
                        new double[]{56.80, 85.50}, new double[]{56.80, 85.40});
        OrderManager om = OrderManager.getInstance();
        om.loadState().blockingAwait();
        // With two services in the catalogue, tryAutoSelect now returns true.
        assertTrue(om.tryAutoSelect());

        // Both service areas hold the point: the city with the nearer centre wins.
        assertEquals(8, om.findNearest(at(56.75, 85.45)).getId());
        // The search runs only once.
        assertNull(om.findNearest(at(56.60, 84.90)));

        // After a restart the one-time search is open again, but a point outside every boundary
        // still gives null.
        om = restart();
        om.loadState().blockingAwait();
        assertNull(om.findNearest(at(55.0, 83.0)));
    }

    @Test
    public void selectionAndCatalogueSurviveRestartEvenOffline() throws Exception {
        // Adds a second service with city id 1 again, so city 1 is now offered by two services.
        catalog.addProfile("2", "Такси Север", "2", "+79000000021")
                .city(1, "Северск", true, new double[]{56.55, 84.80}, new double[]{56.55, 85.00},
                        new double[]{56.65, 85.00});
        OrderManager om = OrderManager.getInstance();
        om.loadState().blockingAwait();
        // The pending city is the first of getItems(true), and the service "2" is picked for it
        // explicitly.
        om.setPendingItem(om.getItems(true).get(0));
        assertTrue(om.resolveSelection());
        om.selectItem(om.getPendingItem());
        om.selectOrder(om.findOrder("2"));

        // With the server stopped, the reload can only succeed from the catalogue and selection
        // stored on the device.
        server.stop();
        om = restart();
        om.loadState().blockingAwait();
        assertEquals("2", om.findSelectedOrder().getId());
        assertEquals("Северск", om.getCurrentItem().getName());
        // After the restart the stored selection is already settled, so resolveSelection returns
        // false, as it does for one city.
        assertFalse(om.resolveSelection());
    }

    @Test
    public void serviceSettingsAndTariffLoadAgainOnlyWhenTheCatalogueSaysSo() throws Exception {
        ClientProfile profile = autoSelectCity().findSelectedOrder();
        AppSettings settings = AppSettings.getInstance();
        CostRepository costs = CostRepository.getInstance();
        // Nothing has been fetched yet, so the customization is due for this profile.
        assertTrue(AppSettings.shouldUpdateCustomization(settings.getCustomization(), profile));

        settings.fetchCustomization().blockingAwait();
        costs.fetchSettings().blockingAwait();
        CustomizationInfo info = CustomizationProvider.getInstance().observeCustomization().blockingFirst();
        assertEquals(CustomizationInfo.WorkStatus.Ok, info.getWorkStatus());
        assertEquals("+7 (###) ###-##-##", settings.getString("phone_mask"));
        // The served profile has no geocoding_region setting yet, so no region is stored.
        assertNull(settings.getRegion());
        assertFalse(AppSettings.shouldUpdateCustomization(settings.getCustomization(), profile));
        assertFalse(CostRepository.shouldUpdateListRequirements(costs.getCachedSettings(), profile));
        // The cached cost settings give two items when no crew group is passed.
        assertEquals(2, costs.getCostItems(null).size());

        CatalogEndpoints.Profile served = catalog.profiles.get("1");
        // Changes what the stub serves for profile 1, so the next catalogue load differs from what
        // the app cached.
        served.workStatus = 2;
        served.setting("geocoding_region", "Томская область");
        catalog.requirement(served, 3, "Багаж", 30, 5);
        OrderManager om = restart();
        om.loadState().blockingAwait();
        profile = om.findSelectedOrder();
        // The reloaded profile no longer matches the cached customization and cost settings, so
        // both are due again.
        assertTrue(AppSettings.shouldUpdateCustomization(AppSettings.getInstance().getCustomization(), profile));
        assertTrue(CostRepository.shouldUpdateListRequirements(CostRepository.getInstance().getCachedSettings(), profile));

        AppSettings.getInstance().fetchCustomization().blockingAwait();
        CostRepository.getInstance().fetchSettings().blockingAwait();
        // Work status 2 from the server arrives as ServiceClosedForNonpayment.
        assertEquals(CustomizationInfo.WorkStatus.ServiceClosedForNonpayment,
                AppSettings.getInstance().getCustomization().getWorkStatus());
        assertEquals("Томская область", AppSettings.getInstance().getRegion());
        CrewGroup group = new Gson().fromJson("{\"id\":5}", CrewGroup.class);
        // A crew group with id 5, parsed from JSON, now gets three cost items.
        assertEquals(3, CostRepository.getInstance().getCostItems(group).size());
    }
}
