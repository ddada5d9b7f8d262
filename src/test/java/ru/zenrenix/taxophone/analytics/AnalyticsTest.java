/*
 * Checks that StatisticsFacade sends analytics through YandexMetrica only when the order catalogue
 * enables it. reportData takes the catalogue and sets the API key, and the later report calls are
 * recorded in the static YandexMetrica.REPORTS list, which the assertions read by index. When the
 * catalogue is disabled or null, the reports made afterwards leave that list empty.
 */
package ru.zenrenix.taxophone.analytics;

import com.google.gson.Gson;
import com.yandex.metrica.YandexMetrica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J43: analytics events reach AppMetrica (its stand-in) once the catalogue switches them on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() {
        // REPORTS is static and shared between tests, so it is cleared first; otherwise the
        // indexes read below would shift.
        YandexMetrica.REPORTS.clear();
    }

    private static OrderCatalog catalog(boolean enabled) {
        // The catalogue is parsed from JSON with just the metrica block, whose enabled flag is the
        // switch under test.
        return new Gson().fromJson("{\"metrica\":{\"enabled\":" + enabled + ",\"api_key\":\"key-1\"}}", OrderCatalog.class);
    }

    @Test
    public void eventCarriesCityAndService() {
        StatisticsFacade analytics = StatisticsFacade.getInstance();
        analytics.reportData(catalog(true));
        // As the app does once a city and service are chosen.
        analytics.reportEvent("Тестоград", "Такси Тест");
        analytics.reportOrderRated();
        analytics.reportException(new IllegalStateException("boom"));

        // Enabling through the catalogue activates a config that carries the catalogue's API key.
        assertEquals("key-1", YandexMetrica.activeConfig.apiKey);
        YandexMetrica.Report event = YandexMetrica.REPORTS.get(0);
        assertEquals("Crew_group_opened", event.name);
        assertEquals("Тестоград", event.attributes.get("city"));
        // The common parameters hold the city under "city" and the service name under "VTM".
        assertEquals("Такси Тест", event.attributes.get("VTM"));
        // Errors go without the common parameters.
        assertEquals("App_Error", YandexMetrica.REPORTS.get(1).name);
        assertNull(YandexMetrica.REPORTS.get(1).attributes);
    }

    @Test
    public void nothingIsSentWhenTheCatalogueSwitchesAnalyticsOff() {
        // Both a disabled catalogue and a null one must keep the rated-order report from being
        // sent.
        StatisticsFacade.getInstance().reportData(catalog(false));
        StatisticsFacade.getInstance().reportOrderRated();
        StatisticsFacade.getInstance().reportData(null);
        StatisticsFacade.getInstance().reportOrderRated();
        assertTrue(YandexMetrica.REPORTS.isEmpty());
    }
}
