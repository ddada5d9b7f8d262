package ru.zenrenix.taxophone.provider.customization.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.state.BaseModel;

/**
 * Настройки службы с сервера: режим работы, минимальная версия приложения и прочие настройки по
 * ключам. timestamp - версия настроек, та же, что у профиля в каталоге.
 */
public class CustomizationInfo extends BaseModel {

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("work_status")
    private int workStatus;

    @SerializedName("min_version")
    private int minVersion;

    @SerializedName("settings")
    private JsonObject settings;

    public long getTimestamp() {
        return timestamp;
    }

    public WorkStatus getWorkStatus() {
        return WorkStatus.fromValue(workStatus);
    }

    public int getMinVersion() {
        return minVersion;
    }

    public JsonObject getSettings() {
        return settings;
    }

    public enum WorkStatus {
        Ok(0),
        TemorarilyUnavailable(1),
        ServiceClosedForNonpayment(2),
        ServiceAbandonedApplication(3);

        private final int code;

        WorkStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * An unknown code reads as temporarily unavailable: the service can't be used.
         */
        public static WorkStatus fromValue(int code) {
            for (WorkStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return TemorarilyUnavailable;
        }
    }
}
