/*
 * Gson fills this from the tariff settings reply. CostRepository compares timestamp with the
 * profile's tariffs timestamp to decide whether to reload, and BaseModel holds the validation
 * status set after loading.
 */
package ru.zenrenix.taxophone.provider.cost.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.cost.models.CostItem;
import ru.zenrenix.taxophone.provider.state.BaseModel;

/**
 * Требования тарифа службы с их стоимостью. timestamp - версия, та же, что у профиля в каталоге.
 */
public class TariffSettings extends BaseModel {

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("acceleration_enabled")
    private boolean accelerationEnabled;

    /**
     * Null when the key is absent; CostRepository.getCosts then returns an empty list.
     */
    @SerializedName("requirements")
    private List<CostItem> requirements;

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAccelerationEnabled() {
        return accelerationEnabled;
    }

    public List<CostItem> getRequirements() {
        return requirements;
    }
}
