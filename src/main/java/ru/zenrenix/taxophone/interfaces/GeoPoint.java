package ru.zenrenix.taxophone.interfaces;

/**
 * Точка с координатами.
 */
public interface GeoPoint {

    double getLatitude();

    double getLongitude();
}
