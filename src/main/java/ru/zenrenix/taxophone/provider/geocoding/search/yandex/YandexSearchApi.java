/*
 * Sends a text or a coordinate pair to Yandex's HTTP geocoder and turns each featureMember of the
 * JSON reply into an Address tagged with the YANDEX search mode. search puts the region before the
 * text, and request, which the nearby lookup in this package also calls, runs the call
 * synchronously on the calling thread. One Retrofit service is built on first use and shared by
 * every call. Any failure is logged, and the caller gets whatever list has been built so far.
 */
package ru.zenrenix.taxophone.provider.geocoding.search.yandex;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;
import ru.zenrenix.taxophone.provider.search.GeocodingConfig;

/**
 * Прямое геокодирование через HTTP-геокодер Яндекса (адрес в строке geocoder_yandex_url).
 */
public class YandexSearchApi {

    /**
     * Retrofit turns each parameter into a query-string pair, and it leaves out a parameter whose
     * value is null.
     */
    interface Service {
        /**
         * The path is resolved against the base URL set in getService.
         */
        @GET("1.x/")
        Call<JsonObject> geocode(@Query("apikey") String apiKey, @Query("geocode") String geocode,
                                 @Query("kind") String kind, @Query("results") int results,
                                 @Query("format") String format, @Query("lang") String lang);
    }

    /**
     * Created once in getService under the class lock, then reused.
     */
    private static Service service;

    /** Регион (город) ставится перед текстом: "Тестоград, Ленина 5". */
    public static ArrayList<Address> search(String text, String region, String apiKey) {
        // For region "Тестоград" and text "Ленина 5" the query is "Тестоград, Ленина 5". A null or
        // empty region sends the text unchanged. The null kind drops the kind parameter.
        return request(apiKey, TextUtils.isEmpty(region) ? text : region + ", " + text, null);
    }

    /** При ошибке возвращает пустой список. */
    static ArrayList<Address> request(String apiKey, String geocode, String kind) {
        // Because of the catch below, this list can come back partly filled, holding the entries
        // parsed before an exception.
        ArrayList<Address> addresses = new ArrayList<>();
        try {
            // execute() blocks until the reply arrives. The result count comes from
            // GeocodingConfig, and the reply is asked for as JSON in ru_RU.
            Response<JsonObject> response = getService().geocode(apiKey, geocode, kind,
                    GeocodingConfig.getSearchLimit(), "json", "ru_RU").execute();
            // An HTTP error status or an empty body is logged with its status code and gives an
            // empty list.
            if (!response.isSuccessful() || response.body() == null) {
                ErrorLogger.getInstance().log(YandexSearchApi.class, "geocoder answered " + response.code());
                return addresses;
            }
            // Walks response → GeoObjectCollection → featureMember. A missing level makes
            // getAsJsonObject return null, and the next call then throws, which the catch below
            // logs.
            for (JsonElement member : response.body().getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember")) {
                addresses.add(parse(member.getAsJsonObject().getAsJsonObject("GeoObject")));
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
        return addresses;
    }

    /**
     * Takes city, street and house from the Components array by their kind. If a kind occurs
     * twice, the later component overwrites the earlier one, and other kinds are ignored.
     */
    private static Address parse(JsonObject geo) {
        JsonObject meta = geo.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData");
        String street = null;
        String house = null;
        String city = null;
        for (JsonElement element : meta.getAsJsonObject("Address").getAsJsonArray("Components")) {
            JsonObject component = element.getAsJsonObject();
            String name = component.get("name").getAsString();
            switch (component.get("kind").getAsString()) {
                case "locality": city = name; break;
                case "street": street = name; break;
                case "house": house = name; break;
            }
        }
        // "pos" — долгота и широта через пробел.
        String[] pos = geo.getAsJsonObject("Point").get("pos").getAsString().split(" ");
        // Latitude is passed before longitude, so pos[1] comes before pos[0]: for "37.6 55.7" the
        // constructor gets 55.7, then 37.6. The name and description are null when absent.
        return new Address(typeOf(meta.get("kind").getAsString()), text(geo, "name"), text(geo, "description"),
                street, house, city, Double.parseDouble(pos[1]), Double.parseDouble(pos[0]),
                AddressSearchProvider.SearchMode.YANDEX);
    }

    /** Город, район, область и страна адресом не считаются (тип null). */
    private static Address.AddressType typeOf(String kind) {
        // Any kind not listed here, for example "metro", becomes POINT.
        switch (kind) {
            case "house": return Address.AddressType.HOUSE;
            case "street": return Address.AddressType.STREET;
            case "locality": case "district": case "area": case "province": case "country": return null;
            default: return Address.AddressType.POINT;
        }
    }

    /**
     * A missing key gives null rather than an exception.
     */
    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    /**
     * synchronized so that threads calling this at the same time for the first time build only one
     * service. The base URL is read from a string resource through the application instance.
     */
    private static synchronized Service getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(TaxophoneApplication.getInstance().getString(R.string.geocoder_yandex_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Service.class);
        }
        return service;
    }
}
