/*
 * Process-wide holder for analytics state: a flag that gates all reporting and the city and VTM
 * parameters attached to events. reset drops the singleton, so the next getInstance builds a fresh
 * one with reporting off and no parameters.
 */
package ru.zenrenix.taxophone.provider.analytics.session;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsSession {

    private Map<String, Object> commonParams;
    private boolean reportingEnabled = false;

    //*******single support
    private static AnalyticsSession instance;

    public static AnalyticsSession getInstance() {

        if (instance == null) {
            synchronized (AnalyticsSession.class) {
                if (instance == null)
                    instance = new AnalyticsSession();
            }
        }

        return instance;
    }

    public void initCommonParams (String city, String VTM) {

        // Replaces the whole map, so each call discards earlier values.
        commonParams = new HashMap<>();
        commonParams.put("city", city);
        commonParams.put("VTM", VTM);
    }

    public void setReportingEnabled (boolean enabled) {
        reportingEnabled = enabled;
    }

    public boolean getReportingEnabled () {
        return reportingEnabled;
    }

    public Map<String, Object> getCommonParams() {

        // Before initCommonParams runs, each call returns a new map with a single space for city
        // and VTM, so events still carry both keys.
        if (commonParams == null) {
            Map<String, Object> errorCommonParams = new HashMap<>();
            errorCommonParams.put("city", " ");
            errorCommonParams.put("VTM", " ");
            return errorCommonParams;
        }

        return commonParams;
    }

    public void reset () {
        instance = null;
    }
}
