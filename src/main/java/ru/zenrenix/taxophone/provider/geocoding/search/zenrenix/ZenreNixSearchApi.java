/*
 * Queries the taxi server's search and nearby endpoints through one lazily created Retrofit
 * service from ZenreNixApi. ZenreNixApi.data extracts the reply's "data" element, and parse maps
 * each entry of its "addresses" array to an Address. The source tag follows the caller's google
 * flag. The nearby lookup in this package calls getService and parse directly.
 */
package ru.zenrenix.taxophone.provider.geocoding.search.zenrenix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;

/**
 * Поиск адреса на сервере такси: по его собственной базе адресов (ownBase) или через Google
 * (google), ответ {"code":0,"data":{"addresses":[...]}}.
 */
public class ZenreNixSearchApi {

    /**
     * The flags go out as boolean query values, and limit is passed as text.
     */
    interface Service {
        @GET("api/geocoding/search")
        Call<JsonObject> search(@Query("text") String text, @Query("house") String house, @Query("city") String city,
                                @Query("limit") String limit, @Query("google") boolean google,
                                @Query("own_base") boolean ownBase, @Query("houses_only") boolean housesOnly);

        @GET("api/geocoding/nearby")
        Call<JsonObject> nearby(@Query("lat") double lat, @Query("lon") double lon, @Query("radius") double radius,
                                @Query("google") boolean google, @Query("own_base") boolean ownBase);
    }

    /**
     * Built once in getService under the class lock.
     */
    private static Service service;

    /** Null, если сервер недоступен или ответил ошибкой. */
    public static ArrayList<Address> search(String text, String house, String city, String limit,
                                            boolean google, boolean ownBase, boolean housesOnly) {
        // Runs synchronously. Any exception is logged and turns into null, which tells a caller
        // the search failed, as opposed to an empty list meaning nothing was found.
        try {
            return parse(ZenreNixApi.data(getService().search(text, house, city, limit, google, ownBase, housesOnly)), google);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /** The "data" of a reply with code 0 (see ZenreNixApi.data). */
    static ArrayList<Address> parse(JsonElement data, boolean google) {
        // The tag follows the flag the caller sent, not anything in the reply.
        AddressSearchProvider.SearchMode source = google ? AddressSearchProvider.SearchMode.GOOGLE
                : AddressSearchProvider.SearchMode.TAXI_MASTER;
        ArrayList<Address> addresses = new ArrayList<>();
        for (JsonElement element : data.getAsJsonObject().getAsJsonArray("addresses")) {
            JsonObject item = element.getAsJsonObject();
            String kind = item.get("kind").getAsString();
            // "house" maps to HOUSE and "street" to STREET. Every other kind, for example "poi",
            // becomes POINT, so this parser never yields a null type. A missing kind makes get
            // return null and throws.
            Address.AddressType type = "house".equals(kind) ? Address.AddressType.HOUSE
                    : "street".equals(kind) ? Address.AddressType.STREET : Address.AddressType.POINT;
            // lat and lon must be present. A missing one throws out of parse, and then the
            // callers' catch blocks discard the whole list.
            addresses.add(new Address(type, text(item, "name"), text(item, "city"), text(item, "street"),
                    text(item, "house"), text(item, "city"), item.get("lat").getAsDouble(),
                    item.get("lon").getAsDouble(), source));
        }
        return addresses;
    }

    /**
     * A missing key and an explicit JSON null both give null.
     */
    private static String text(JsonObject item, String name) {
        return item.has(name) && !item.get(name).isJsonNull() ? item.get(name).getAsString() : null;
    }

    /**
     * synchronized so that concurrent first calls create only one service.
     */
    static synchronized Service getService() {
        if (service == null) {
            service = ZenreNixApi.getInstance().create(Service.class);
        }
        return service;
    }
}
