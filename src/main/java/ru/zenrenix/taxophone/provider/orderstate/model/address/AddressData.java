package ru.zenrenix.taxophone.provider.orderstate.model.address;

import com.google.gson.annotations.SerializedName;

/**
 * Общая часть точки маршрута и адреса оформленного заказа: координаты.
 */
public abstract class AddressData {
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Zero on both axes means "no coordinates", as for OrderRequest's addresses.
     */
    public boolean hasLocation() {
        return latitude != 0 || longitude != 0;
    }
}
