/*
 * Holds the active TimedConfig and publishes it through a BehaviorProcessor. Subscribers get the
 * latest config at once and then each later change.
 */
package ru.zenrenix.taxophone.provider.appinfo;

import io.reactivex.processors.BehaviorProcessor;

import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.storage.ConfigRepository;

public class ConfigStore {
    private TimedConfig current;
    private io.reactivex.processors.BehaviorProcessor<TimedConfig> subject = BehaviorProcessor.create();

    public static void saveConfig(TimedConfig timedConfig, String deviceId) {
        ConfigRepository.getInstance().saveConfig(timedConfig,deviceId);
    }

    /**
     * Seeds from the repository's last saved config. With none saved, subscribers wait for the
     * first non-null setCurrent.
     */
    public ConfigStore() {
        current = ConfigRepository.getInstance().getLastConfig();
        if(current != null) subject.onNext(current);
    }

    public void setCurrent(TimedConfig config) {
        current = config;
        // A null config clears current but emits nothing, since RxJava processors reject null
        // items.
        if(config != null) subject.onNext(config);
    }

    public BehaviorProcessor<TimedConfig> getSubject() {
        return subject;
    }

    public TimedConfig findConfigFor(ClientProfile loginData){
        return ConfigRepository.getInstance().getConfig(loginData.getId());
    }

}
