package ru.zenrenix.taxophone.provider.crew.model;

import com.google.gson.annotations.SerializedName;

/**
 * Экипаж (водитель и машина): на карте рядом с клиентом или назначенный на заказ.
 */
public class CrewInfo {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /** Path of the loaded photo file, null until loaded. */
    private transient String photo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public boolean hasLocation() {
        return latitude != 0 || longitude != 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
