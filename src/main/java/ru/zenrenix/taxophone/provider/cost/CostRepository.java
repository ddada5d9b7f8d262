package ru.zenrenix.taxophone.provider.cost;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.Completable;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.cost.model.TariffSettings;
import ru.zenrenix.taxophone.provider.cost.models.CostItem;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.prefs.Preferences;
import ru.zenrenix.taxophone.provider.state.BaseModel;

/**
 * Требования тарифа выбранной службы: загружает с сервера, хранит на устройстве до новой версии.
 */
public class CostRepository {

    interface TariffService {
        @GET("api/tariff_settings")
        Call<JsonObject> getTariffSettings(@Query("profile") String profileId);
    }

    private static final String KEY_SETTINGS = "TariffSettings";

    private static CostRepository instance;

    private TariffSettings settings;

    public static synchronized CostRepository getInstance() {
        if (instance == null) {
            instance = new CostRepository();
        }
        return instance;
    }

    /**
     * The settings in memory, else the copy stored on the device, else null.
     */
    public TariffSettings getCachedSettings() {
        if (settings == null) {
            String saved = Preferences.getString(KEY_SETTINGS);
            if (!saved.isEmpty()) {
                settings = new Gson().fromJson(saved, TariffSettings.class);
            }
        }
        return settings;
    }

    /**
     * True when nothing is stored or the stored version differs from the profile's.
     */
    public static boolean shouldUpdateListRequirements(TariffSettings settings, ClientProfile profile) {
        return settings == null || settings.getTimestamp() != profile.getTariffsTimestamp();
    }

    /**
     * Loads the tariff of the selected profile; on success it is marked network-valid and saved.
     */
    public Completable fetchSettings() {
        return Completable.fromAction(() -> {
            String profileId = OrderManager.getInstance().getSelectedProfileId();
            TariffSettings loaded = new Gson().fromJson(ZenreNixApi.data(ZenreNixApi.getInstance()
                    .create(TariffService.class).getTariffSettings(profileId)), TariffSettings.class);
            loaded.setStatus(BaseModel.ValidationStatus.NETWORK_VALID);
            saveSettings(loaded);
        });
    }

    public void saveSettings(TariffSettings settings) {
        this.settings = settings;
        Preferences.putString(KEY_SETTINGS, new Gson().toJson(settings));
    }

    /**
     * Forgets the settings in memory and on the device, so the next start loads them again.
     */
    public void reset() {
        settings = null;
        Preferences.remove(KEY_SETTINGS);
    }

    public boolean isAccelerationAvailable() {
        TariffSettings current = getCachedSettings();
        return current != null && current.isAccelerationEnabled();
    }

    /**
     * All requirements of the tariff; empty when none are loaded.
     */
    public Collection<CostItem> getCosts() {
        TariffSettings current = getCachedSettings();
        if (current == null || current.getRequirements() == null) {
            return new ArrayList<>();
        }
        return current.getRequirements();
    }

    /**
     * The requirements available to the group: its own and those for any group.
     */
    public List<CostItem> getCostItems(CrewGroup group) {
        List<CostItem> items = new ArrayList<>();
        for (CostItem item : getCosts()) {
            if (item.getCrewGroupId() == 0 || (group != null && group.getId() == item.getCrewGroupId())) {
                items.add(item);
            }
        }
        return items;
    }
}
