/*
 * Gson model of the catalogue answer: the "profiles" array and the "metrica" object map onto the
 * two fields, and a key missing from the JSON leaves its field null.
 */
package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Каталог профилей с сервера такси вместе с настройкой AppMetrica.
 */
public class OrderCatalog {

    @SerializedName("profiles")
    private List<ClientProfile> profiles;

    @SerializedName("metrica")
    private MetricaConfig metricaConfig;

    public List<ClientProfile> getProfiles() {
        return profiles;
    }

    public MetricaConfig getMetricaConfig() {
        return metricaConfig;
    }

    public static class MetricaConfig {

        /**
         * Stays false when the JSON has no "enabled" key, since Gson then keeps the primitive
         * default.
         */
        @SerializedName("enabled")
        private boolean enabled;

        @SerializedName("api_key")
        private String apiKey;

        public boolean isEnabled() {
            return enabled;
        }

        public String getApiKey() {
            return apiKey;
        }
    }
}
