package ru.zenrenix.taxophone.provider.state;

import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;

/**
 * Base of the models loaded at start-up: each carries whether it was checked against the server
 * or taken from the cache in this run. The status is not stored with the model.
 */
public abstract class BaseModel {

    public enum ValidationStatus {
        NOT_CHECKED,
        CACHE_CHECKED,
        NETWORK_VALID
    }

    private transient ValidationStatus status = ValidationStatus.NOT_CHECKED;

    public void setStatus(ValidationStatus status) {
        this.status = status;
    }

    public static boolean isCustomizationReady(CustomizationInfo info) {
        return isChecked(info);
    }

    public static boolean isTaxiCompanyReady(TimedConfig config) {
        return isChecked(config);
    }

    /**
     * False for null and for a model that was neither loaded nor confirmed from the cache.
     */
    private static boolean isChecked(BaseModel model) {
        return model != null && model.status != null && model.status != ValidationStatus.NOT_CHECKED;
    }
}
