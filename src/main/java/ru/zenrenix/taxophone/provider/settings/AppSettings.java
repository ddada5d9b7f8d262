package ru.zenrenix.taxophone.provider.settings;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.customization.CustomizationProvider;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.prefs.Preferences;
import ru.zenrenix.taxophone.provider.state.BaseModel;

/**
 * Настройки службы с сервера (по ключам, вместе с режимом работы) и настройки местоположения.
 * Настройки службы хранятся на устройстве до следующей версии с сервера.
 */
public class AppSettings {

    interface SettingsService {
        @GET("api/customization")
        Call<JsonObject> getCustomization(@Query("profile") String profileId);
    }

    private static final String KEY_CUSTOMIZATION = "Customization";
    private static final String KEY_LAST_LOCATION = "LastLocation";
    private static final String KEY_SETTINGS_REQUEST_TIME = "LocationSettingsRequestTime";
    // Диалог включения геолокации показывается не чаще раза в сутки
    private static final long SETTINGS_DIALOG_INTERVAL = 24 * 60 * 60 * 1000L;

    private static AppSettings instance;

    private CustomizationInfo customization;
    private Location lastLocation;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private AppSettings() {
        String saved = Preferences.getString(KEY_CUSTOMIZATION);
        if (!saved.isEmpty()) {
            customization = new Gson().fromJson(saved, CustomizationInfo.class);
        }
    }

    /**
     * Returns "" when the setting is absent.
     */
    public String getString(String key) {
        JsonElement value = getSetting(key);
        return value == null ? "" : value.getAsString();
    }

    public boolean getBoolean(String key) {
        JsonElement value = getSetting(key);
        return value != null && value.getAsBoolean();
    }

    public int getInt(String key) {
        JsonElement value = getSetting(key);
        return value == null ? 0 : value.getAsInt();
    }

    private JsonElement getSetting(String key) {
        CustomizationInfo info = customization;
        if (info == null || info.getSettings() == null) {
            return null;
        }
        JsonElement value = info.getSettings().get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    /**
     * The region for the address search, or null when none is set.
     */
    public String getRegion() {
        String region = getString("geocoding_region");
        return TextUtils.isEmpty(region) ? null : region;
    }

    public int getMinVersion() {
        return customization == null ? 0 : customization.getMinVersion();
    }

    public CustomizationInfo getCustomization() {
        return customization;
    }

    /**
     * True when nothing is stored or the stored version differs from the profile's.
     */
    public static boolean shouldUpdateCustomization(CustomizationInfo info, ClientProfile profile) {
        return info == null || info.getTimestamp() != profile.getCustomizationTimestamp();
    }

    /**
     * Loads the settings of the selected profile; on success they are marked network-valid and
     * saved.
     */
    public Completable fetchCustomization() {
        return Completable.fromAction(() -> {
            String profileId = OrderManager.getInstance().getSelectedProfileId();
            CustomizationInfo info = new Gson().fromJson(ZenreNixApi.data(ZenreNixApi.getInstance()
                    .create(SettingsService.class).getCustomization(profileId)), CustomizationInfo.class);
            info.setStatus(BaseModel.ValidationStatus.NETWORK_VALID);
            saveCustomization(info);
        });
    }

    public void saveCustomization(CustomizationInfo info) {
        customization = info;
        Preferences.putString(KEY_CUSTOMIZATION, new Gson().toJson(info));
        CustomizationProvider.getInstance().publish(info);
    }

    /**
     * Forgets the server settings, so the next start loads them again.
     */
    public void clear() {
        customization = null;
        Preferences.remove(KEY_CUSTOMIZATION);
    }

    public boolean isHighAccuracyEnabled() {
        return getBoolean("high_accuracy_location");
    }

    public void setLocationSettingsRequestTime(long time) {
        Preferences.putLong(KEY_SETTINGS_REQUEST_TIME, time);
    }

    /**
     * True when the location settings dialog was not shown during the last day.
     */
    public boolean isLocationSettingsDialogEnabled() {
        long requested = Preferences.getLong(KEY_SETTINGS_REQUEST_TIME, 0);
        return System.currentTimeMillis() - requested >= SETTINGS_DIALOG_INTERVAL;
    }

    /**
     * LocationActivity removes its updates after every fix, so no updates are left running here.
     */
    public void stopLocationUpdates() {
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
        if (location == null) {
            Preferences.remove(KEY_LAST_LOCATION);
        } else {
            Preferences.putString(KEY_LAST_LOCATION, location.getLatitude() + ";"
                    + location.getLongitude() + ";" + location.getTime());
        }
    }

    /**
     * The last fix, also after a restart; null before the first one.
     */
    public Location getLastLocation() {
        if (lastLocation == null) {
            String[] saved = Preferences.getString(KEY_LAST_LOCATION).split(";");
            if (saved.length == 3) {
                lastLocation = new Location("saved");
                lastLocation.setLatitude(Double.parseDouble(saved[0]));
                lastLocation.setLongitude(Double.parseDouble(saved[1]));
                lastLocation.setTime(Long.parseLong(saved[2]));
            }
        }
        return lastLocation;
    }
}
