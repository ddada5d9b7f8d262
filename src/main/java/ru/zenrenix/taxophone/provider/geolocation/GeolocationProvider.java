package ru.zenrenix.taxophone.provider.geolocation;

import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Время, когда местоположение устройства последний раз задало положение карты (сохраняется между
 * запусками).
 */
public class GeolocationProvider {
    private static final String KEY_LAST_LOCATION_TIME = "LastLocationUsedTime";

    private static GeolocationProvider instance;

    public static synchronized GeolocationProvider getInstance() {
        if (instance == null) {
            instance = new GeolocationProvider();
        }
        return instance;
    }

    /**
     * Milliseconds since the epoch; 0 before the first use.
     */
    public long getLastLocationTime() {
        return Preferences.getLong(KEY_LAST_LOCATION_TIME, 0);
    }

    public void markLocationUsed() {
        Preferences.putLong(KEY_LAST_LOCATION_TIME, System.currentTimeMillis());
    }
}
