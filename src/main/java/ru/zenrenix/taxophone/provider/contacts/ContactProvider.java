package ru.zenrenix.taxophone.provider.contacts;

import io.reactivex.Flowable;
import io.reactivex.Single;

import ru.zenrenix.taxophone.provider.appinfo.AboutProvider;
import ru.zenrenix.taxophone.provider.appinfo.ConfigFetcher;
import ru.zenrenix.taxophone.provider.appinfo.ConfigStore;
import ru.zenrenix.taxophone.provider.appinfo.model.ConfigData;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.state.BaseModel.ValidationStatus;

/**
 * Single shared entry point for the taxi company config (phones, tariffs, contacts). Configs are
 * stored per profile in ConfigRepository through ConfigStore, which also publishes the current one.
 */
public class ContactProvider {

    private static ContactProvider instance;

    private final ConfigStore store;

    public static synchronized ContactProvider getInstance() {
        if (instance == null) {
            instance = new ContactProvider();
        }
        return instance;
    }

    private ContactProvider() {
        store = new ConfigStore();
    }

    /**
     * True when nothing is stored or when the stored timestamp differs from the profile's.
     */
    public static boolean shouldUpdateTaxiCompany(TimedConfig config, ClientProfile profile) {
        return config == null || config.getTimestamp() != profile.getConfigTimestamp();
    }

    /**
     * Null when nothing is stored for the profile, which must be non-null.
     */
    public TimedConfig getCachedConfig(ClientProfile profile) {
        return store.findConfigFor(profile);
    }

    /**
     * On success the config is marked network-valid, saved and published.
     */
    public Single<TimedConfig> fetchConfig(String companyId) {
        return Single.fromCallable(() -> ConfigFetcher.fetchConfig(companyId))
                .doOnSuccess(config -> {
                    config.setStatus(ValidationStatus.NETWORK_VALID);
                    saveConfig(config);
                });
    }

    /**
     * Makes the config current and stores it under the selected profile.
     */
    public void saveConfig(TimedConfig config) {
        store.setCurrent(config);
        ClientProfile profile = OrderManager.getInstance().findSelectedOrder();
        if (profile != null) {
            ConfigStore.saveConfig(config, profile.getId());
        }
    }

    public Flowable<TimedConfig> observeTaxiCompany() {
        return store.getSubject();
    }

    public ConfigData getSettings(ClientProfile profile) {
        TimedConfig config = getCachedConfig(profile);
        return config != null ? config.getData() : null;
    }

    /**
     * Tariffs text of the profile's company, null when no config is stored.
     */
    public String getTariffs(ClientProfile profile) {
        ConfigData data = getSettings(profile);
        return data != null ? data.getTariffs() : null;
    }

    /**
     * HTML text about the company.
     */
    public String getText() {
        return AboutProvider.getAboutText();
    }
}
