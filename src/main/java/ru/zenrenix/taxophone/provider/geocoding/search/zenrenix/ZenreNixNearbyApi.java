/*
 * Asks the taxi server for addresses around a point. It reuses ZenreNixSearchApi's shared service
 * and parser, so results carry the same fields and source tag as a search.
 */
package ru.zenrenix.taxophone.provider.geocoding.search.zenrenix;

import java.util.ArrayList;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

/**
 * Адреса рядом с точкой от сервера такси.
 */
public class ZenreNixNearbyApi {

    /** При ошибке возвращает пустой список. */
    public static ArrayList<Address> nearby(GeoPoint point, double radius, boolean google, boolean ownBase) {
        try {
            // Blocks until the reply arrives. On failure this method gives an empty list, whereas
            // ZenreNixSearchApi.search gives null.
            return ZenreNixSearchApi.parse(ZenreNixApi.data(ZenreNixSearchApi.getService()
                    .nearby(point.getLatitude(), point.getLongitude(), radius, google, ownBase)), google);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return new ArrayList<>();
        }
    }
}
