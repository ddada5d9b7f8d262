/*
 * Keeps the taxi service config and the crew groups on the device as JSON strings in Preferences,
 * through one shared instance from getInstance. Every save goes through Gson with the registered
 * adapters, and every read goes through read, which turns a null or empty stored string into null
 * before any parsing. saveConfig writes the same JSON twice, so getLastConfig returns the config
 * of whichever profile was saved most recently.
 */
package ru.zenrenix.taxophone.provider.storage;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ru.zenrenix.taxophone.provider.appinfo.ConfigDeserializer;
import ru.zenrenix.taxophone.provider.appinfo.ConfigSerializer;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crew.repo.CrewGroupsDeserializer;
import ru.zenrenix.taxophone.provider.crew.repo.CrewGroupsSerializer;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Хранит на устройстве конфигурацию службы такси (по профилю) и группы экипажей в виде JSON.
 */
public class ConfigRepository {

    /**
     * The profile id is appended to this prefix, e.g. profile "12" is stored under
     * "TaxiCompanyConfig_12".
     */
    private static final String CONFIG_KEY = "TaxiCompanyConfig_";
    private static final String LAST_CONFIG_KEY = "TaxiCompanyConfigLast";
    private static final String CREW_GROUPS_KEY = "CrewGroups";

    private static ConfigRepository instance;

    /**
     * Both adapters are registered for each type, so this one Gson writes in the save methods and
     * reads in read.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(TimedConfig.class, new ConfigSerializer())
            .registerTypeAdapter(TimedConfig.class, new ConfigDeserializer())
            .registerTypeAdapter(CrewGroups.class, new CrewGroupsSerializer())
            .registerTypeAdapter(CrewGroups.class, new CrewGroupsDeserializer())
            .create();

    /**
     * Synchronized so two threads calling at first use cannot each create their own instance.
     */
    public static synchronized ConfigRepository getInstance() {
        if (instance == null) {
            instance = new ConfigRepository();
        }
        return instance;
    }

    /**
     * Saves the config under the profile id; it also becomes the last config.
     */
    public void saveConfig(TimedConfig config, String profileId) {
        String json = gson.toJson(config, TimedConfig.class);
        Preferences.putString(CONFIG_KEY + profileId, json);
        // Overwritten on every save, whatever the profile, so it holds only the latest one.
        Preferences.putString(LAST_CONFIG_KEY, json);
    }

    public TimedConfig getLastConfig() {
        return read(LAST_CONFIG_KEY, TimedConfig.class);
    }

    /**
     * Null when nothing was saved for this profile.
     */
    public TimedConfig getConfig(String profileId) {
        return read(CONFIG_KEY + profileId, TimedConfig.class);
    }

    public CrewGroups getCrewGroups() {
        return read(CREW_GROUPS_KEY, CrewGroups.class);
    }

    public void saveCrewGroups(CrewGroups groups) {
        Preferences.putString(CREW_GROUPS_KEY, gson.toJson(groups, CrewGroups.class));
    }

    /**
     * A missing or empty entry gives null without reaching Gson, which getConfig's callers see as
     * nothing saved.
     */
    private <T> T read(String key, Class<T> type) {
        String json = Preferences.getString(key);
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, type);
    }
}
