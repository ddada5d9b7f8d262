/*
 * Configures analytics per session. setSessionParams stores the city and VTM that every event
 * carries. activateMetrica resets the session, then activates Yandex Metrica with the API key from
 * the order catalog and turns reporting on. Because activateMetrica discards the previous session,
 * common parameters must be set after it, not before.
 */
package ru.zenrenix.taxophone.provider.analytics.metrica;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.session.AnalyticsSession;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;

public class AnalyticsManager {

    public static void setSessionParams(String city, String VTM) {

        AnalyticsSession.getInstance().initCommonParams(city, VTM);
    }

    public static void activateMetrica (final OrderCatalog orderCatalog) {

        // Runs before every early return, so a missing catalog, disabled config or null key leaves
        // reporting off instead of keeping the previous session's enabled state.
        AnalyticsSession.getInstance().reset();

        if (orderCatalog == null)
            return;

        if (orderCatalog.getMetricaConfig() == null || !orderCatalog.getMetricaConfig().isEnabled())
            return;

        if (orderCatalog.getMetricaConfig().getApiKey() == null)
            return;

        YandexMetricaConfig.Builder buildCfg = YandexMetricaConfig.newConfigBuilder(orderCatalog.getMetricaConfig().getApiKey());

        YandexMetrica.activate(TaxophoneApplication.getInstance(), buildCfg.build());
        YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.getInstance());

        AnalyticsSession.getInstance().setReportingEnabled(true);
    }
}
