package ru.zenrenix.taxophone.provider.order.storage;

import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Хранит на устройстве выбранные профиль и город, чтобы после перезапуска выбор остался прежним.
 */
public class SelectionStore {

    private static final String KEY_PROFILE = "SelectedProfileId";
    private static final String KEY_CITY = "SelectedCityId";

    public static void saveSelectedProfile(ClientProfile profile) {
        Preferences.putString(KEY_PROFILE, profile.getId());
    }

    public static void saveSelectedCity(City city) {
        Preferences.putInt(KEY_CITY, city.getId());
    }

    /**
     * Marks the saved profile and city in a freshly loaded catalogue. Without a saved choice the
     * flags stay as loaded.
     */
    static void restore(OrderCatalog catalog) {
        if (catalog == null || catalog.getProfiles() == null) {
            return;
        }
        String profileId = Preferences.getString(KEY_PROFILE);
        int cityId = Preferences.getInt(KEY_CITY, -1);
        for (ClientProfile profile : catalog.getProfiles()) {
            if (profile == null) {
                continue;
            }
            if (!profileId.isEmpty()) {
                profile.setSelected(profileId.equals(profile.getId()));
            }
            if (cityId != -1 && profile.getCities() != null) {
                for (City city : profile.getCities()) {
                    if (city != null) {
                        city.setSelected(city.getId() == cityId);
                    }
                }
            }
        }
    }
}
