package ru.zenrenix.taxophone.provider.geocoding.search.doublegis;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.geocoding.model.Address;

/**
 * Объекты 2ГИС в радиусе от точки.
 */
public class DoubleGisNearbyApi {

    /** latLon — "широта,долгота"; 2ГИС принимает точку в порядке "долгота,широта". */
    public static ArrayList<Address> nearby(String latLon, double radius, String fields, String types, String page, String key) {
        String[] parts = latLon.split(",");
        return DoubleGisSearchApi.request(null, parts[1] + "," + parts[0], (int) radius, types, fields, page, null, key);
    }
}
