/*
 * Holds one map position as a latitude and longitude, taken from an order address, a crew, a
 * device location or the setters. It converts to Google Maps LatLng or osmdroid GeoPoint, so
 * either map library can take the same point.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.util.GeoPoint;

import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.model.address.AddressData;

/**
 * Точка на карте (положение камеры, пина, адреса или экипажа).
 */
public class AddressMarker {
    private double latitude;
    private double longitude;

    /**
     * Both coordinates stay 0.0 until the setters are called.
     */
    public AddressMarker() {
    }

    public AddressMarker(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public AddressMarker(AddressData address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public AddressMarker(CrewInfo crew) {
        this(crew.getLatitude(), crew.getLongitude());
    }

    public AddressMarker(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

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
     * A new LatLng on each call; LatLng clamps latitude to -90..90 and wraps longitude into
     * -180..180.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * GeoPoint keeps the values as given; it is rebuilt on every call.
     */
    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }
}
