/*
 * Sends order events to the Facebook app-events logger. initSdk creates the logger once an app id
 * is configured and the SDK has been initialized elsewhere. Both log helpers check those same two
 * conditions and silently drop the event when either fails, so events sent before a successful
 * initSdk are lost.
 */
package ru.zenrenix.taxophone.provider.analytics.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class FacebookEventLogger {
    private static AppEventsLogger facebookLogger;

    public static void initSdk() {
        // An empty app id string returns early and leaves any logger already created in place.
        if (TextUtils.isEmpty(TaxophoneApplication.getInstance().getString(R.string.facebook_app_id))) {
            return;
        }

        // If the SDK is not initialized yet the logger is left unchanged, and a later call made
        // after initialization will create it.
        if (FacebookSdk.isInitialized()) {
            facebookLogger = AppEventsLogger.newLogger(TaxophoneApplication.getInstance());
        }
    }

    public static void logOrderState(String value) {
        Bundle params = new Bundle();
        // The state goes under the order_state key of the OrderProcessing_State_Changed event.
        params.putString("order_state", value);
        logEventWithParams("OrderProcessing_State_Changed", params);
    }

    private static void logEventWithParams(String eventName, Bundle params) {
        if (FacebookSdk.isInitialized() && facebookLogger != null) {
            facebookLogger.logEvent(eventName, params);
        }
    }

    public static void logOrderCreated() {
        logSimpleEvent("Order_Create");
    }

    private static void logSimpleEvent(String eventName) {
        if (FacebookSdk.isInitialized() && facebookLogger != null) {
            facebookLogger.logEvent(eventName);
        }
    }
}
