/*
 * Gson-bound record of a taxi service profile. equals and hashCode use only id, so two profiles
 * with the same id count as one in sets, maps and list lookups even when their names, cities or
 * timestamps differ. Only selected can change after parsing, through setSelected.
 */
package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Профиль службы такси (ВТМ) с её городами. Метки времени говорят, какая версия настроек,
 * тарифов, групп экипажей и данных компании сейчас на сервере. Профили равны при равных id.
 */
public class ClientProfile {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("company_id")
    private String companyId;

    @SerializedName("phone")
    private String phone;

    /**
     * Stays null when the reply has no "cities" array.
     */
    @SerializedName("cities")
    private List<City> cities;

    /**
     * Changed after parsing through setSelected. It takes no part in equality.
     */
    @SerializedName("selected")
    private boolean selected;

    /**
     * The timestamps are primitive longs, so a missing one reads as 0.
     */
    @SerializedName("crew_groups_timestamp")
    private long crewGroupsTimestamp;

    @SerializedName("customization_timestamp")
    private long customizationTimestamp;

    @SerializedName("tariffs_timestamp")
    private long tariffsTimestamp;

    @SerializedName("config_timestamp")
    private long configTimestamp;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getPhone() {
        return phone;
    }

    public List<City> getCities() {
        return cities;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public long getCustomizationTimestamp() {
        return customizationTimestamp;
    }

    public long getTariffsTimestamp() {
        return tariffsTimestamp;
    }

    public long getConfigTimestamp() {
        return configTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientProfile)) {
            return false;
        }
        ClientProfile other = (ClientProfile) o;
        // Profiles with id "7" are equal whatever their other fields hold. Two null ids are also
        // equal.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // Hashes id alone to stay consistent with equals; a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
