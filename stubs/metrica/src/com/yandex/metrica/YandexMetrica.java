/*
 * Stand-in for the Yandex AppMetrica SDK, which is not served here. It has only the members the
 * app calls; it keeps what it is given (the activation and every report, readable by tests) and
 * writes each call to the log instead of sending it anywhere.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {

    private static final String TAG = "AppMetrica";

    /** One reportEvent or reportError call. */
    public static final class Report {
        public final String name;
        public final Map<String, Object> attributes;

        Report(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    /** Every report since the start, oldest first. */
    public static final List<Report> REPORTS = Collections.synchronizedList(new ArrayList<Report>());

    /** The last activation's config, null before activate. */
    public static volatile YandexMetricaConfig activeConfig;

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
        Log.i(TAG, "activate, api key " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking on");
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        REPORTS.add(new Report(eventName, new HashMap<>(attributes)));
        Log.i(TAG, "event " + eventName + " " + attributes);
    }

    public static void reportError(String message, Throwable error) {
        REPORTS.add(new Report(message, null));
        Log.i(TAG, "error " + message + ": " + error);
    }
}
