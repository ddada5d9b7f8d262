package ru.zenrenix.taxophone.provider.geocoding.search.yandex;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.search.GeocodingConfig;

/**
 * Обратное геокодирование Яндексом: дома рядом с точкой, ближайший первым.
 */
public class YandexNearbyApi {

    public static ArrayList<Address> nearby(GeoPoint point) {
        // Яндекс принимает координаты в порядке "долгота,широта".
        return YandexSearchApi.request(GeocodingConfig.getApiKey(),
                point.getLongitude() + "," + point.getLatitude(), "house");
    }
}
