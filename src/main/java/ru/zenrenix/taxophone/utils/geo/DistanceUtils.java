package ru.zenrenix.taxophone.utils.geo;

/**
 * Conversions between ground distances and coordinate deltas.
 */
public class DistanceUtils {
    /**
     * The latitude difference that spans the given ground distance (in metres, as the map's ground
     * resolution times a pixel offset gives it) at the given latitude.
     */
    public static double metresToLatitudeDelta(int distance, double latitude) {
        double phi = Math.toRadians(latitude);
        // Length of one degree of latitude on the WGS84 ellipsoid.
        double metresPerDegree = 111132.92 - 559.82 * Math.cos(2 * phi) + 1.175 * Math.cos(4 * phi);
        return distance / metresPerDegree;
    }
}
