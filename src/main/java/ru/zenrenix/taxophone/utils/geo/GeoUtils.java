package ru.zenrenix.taxophone.utils.geo;

import android.location.Location;

import java.util.List;

import ru.zenrenix.taxophone.provider.order.model.City;

/**
 * Геометрия на карте: попадание точки в границу города, ближайший город, середина отрезка.
 */
public class GeoUtils {

    /**
     * True when the location lies inside the city's boundary polygon (ray casting). A city
     * without a boundary of at least three points contains nothing.
     */
    public static boolean isInside(Location location, City city) {
        List<double[]> boundary = city.getBoundary();
        if (boundary == null || boundary.size() < 3) {
            return false;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        boolean inside = false;
        for (int i = 0, j = boundary.size() - 1; i < boundary.size(); j = i++) {
            double[] a = boundary.get(i);
            double[] b = boundary.get(j);
            if ((a[1] > lon) != (b[1] > lon)
                    && lat < (b[0] - a[0]) * (lon - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Of the candidate and the best city so far, returns the one whose centre (mean of its
     * boundary points) is nearer to the location; the candidate when there is no best yet.
     * A city without a boundary never wins over one with it.
     */
    public static City closest(Location location, City candidate, City bestSoFar) {
        if (bestSoFar == null) {
            return candidate;
        }
        return distanceToCentre(location, candidate) < distanceToCentre(location, bestSoFar)
                ? candidate : bestSoFar;
    }

    public static Location computeMidpoint(double lat1, double lon1, double lat2, double lon2) {
        Location midpoint = new Location("midpoint");
        midpoint.setLatitude((lat1 + lat2) / 2);
        midpoint.setLongitude((lon1 + lon2) / 2);
        return midpoint;
    }

    /**
     * The city's centre as [latitude, longitude]: the mean of its boundary points; null without
     * a boundary.
     */
    public static double[] getCentre(City city) {
        List<double[]> boundary = city.getBoundary();
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        double lat = 0;
        double lon = 0;
        for (double[] point : boundary) {
            lat += point[0];
            lon += point[1];
        }
        return new double[]{lat / boundary.size(), lon / boundary.size()};
    }

    private static float distanceToCentre(Location location, City city) {
        double[] centre = getCentre(city);
        if (centre == null) {
            return Float.MAX_VALUE;
        }
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), centre[0], centre[1], result);
        return result[0];
    }
}
