/*
 * Filters the on-device address base down to houses within a radius of a point, scanning every
 * loaded entry on each call.
 */
package ru.zenrenix.taxophone.provider.geocoding.search.local;

import android.content.Context;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.search.AddressFilter;

/**
 * Дома из адресной базы на устройстве в радиусе от точки.
 */
public class LocalNearbyApi {

    public static ArrayList<Address> nearby(GeoPoint point, double radius, Context context) {
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : LocalSearchApi.load(context)) {
            // Street rows are skipped; the distance is compared inclusively, in whatever unit
            // AddressFilter.calculateDistance returns.
            if (address.getType() == Address.AddressType.HOUSE && AddressFilter.calculateDistance(point.getLatitude(),
                    point.getLongitude(), address.getLatitude(), address.getLongitude()) <= radius) {
                result.add(address);
            }
        }
        return result;
    }
}
