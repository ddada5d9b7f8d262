/*
 * Immutable coordinate pair handed to nearby-address searches, built from raw latitude and
 * longitude or from a map marker.
 */
package ru.zenrenix.taxophone.provider.geocoding.model;

import ru.zenrenix.taxophone.view.view.model.AddressMarker;

/**
 * Точка, для которой ищутся ближайшие адреса.
 */
public class GeoPoint implements ru.zenrenix.taxophone.interfaces.GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the marker's coordinates once, so later changes to the marker do not move this point.
     */
    public GeoPoint(AddressMarker marker) {
        this(marker.getLatitude(), marker.getLongitude());
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
