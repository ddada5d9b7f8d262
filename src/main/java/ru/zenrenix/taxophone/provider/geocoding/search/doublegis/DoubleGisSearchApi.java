/*
 * Calls the 2GIS geocode endpoint synchronously and turns each returned item into an Address.
 * search sends a text query and trims the result to a limit. request is shared with the nearby
 * lookup, which passes a point and radius instead of text, and Retrofit leaves out each query
 * parameter whose value is null. The Retrofit service is built once, lazily, from the
 * geocoder_2gis_url string resource. Failures never leave request: they are logged, and whatever
 * was parsed so far is returned.
 */
package ru.zenrenix.taxophone.provider.geocoding.search.doublegis;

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

/**
 * Поиск адреса по тексту через геокодер 2ГИС (адрес в строке geocoder_2gis_url).
 */
public class DoubleGisSearchApi {

    interface Service {
        @GET("3.0/items/geocode")
        Call<JsonObject> geocode(@Query("q") String query, @Query("point") String point,
                                 @Query("radius") Integer radius, @Query("type") String type,
                                 @Query("fields") String fields, @Query("page") String page,
                                 @Query("page_size") String pageSize, @Query("key") String key);
    }

    private static Service service;

    /** Запрашивает pageSize результатов и оставляет не больше limit. */
    public static ArrayList<Address> search(String query, String limit, String fields, String pageSize, String key) {
        // Only text, fields, page size and key are sent; point, radius, type and page are null and
        // so omitted.
        ArrayList<Address> addresses = request(query, null, null, null, fields, null, pageSize, key);
        // A limit that is not a number throws NumberFormatException here, outside the catch in
        // request.
        int max = Integer.parseInt(limit);
        // Example: page size 10 returns 10 items, and limit 5 keeps the first 5, copied out of the
        // subList view; with 3 items the list is returned as it is.
        return addresses.size() > max ? new ArrayList<>(addresses.subList(0, max)) : addresses;
    }

    /** При ошибке или ответе без результатов возвращает пустой список. */
    static ArrayList<Address> request(String query, String point, Integer radius, String type, String fields,
                                      String page, String pageSize, String key) {
        ArrayList<Address> addresses = new ArrayList<>();
        try {
            Response<JsonObject> response = getService()
                    .geocode(query, point, radius, type, fields, page, pageSize, key).execute();
            JsonObject body = response.body();
            // Retrofit gives a null body for a non-2xx HTTP status, and a 2xx reply can still
            // carry another code in meta.code; both cases log the HTTP status and return the empty
            // list.
            if (body == null || body.getAsJsonObject("meta").get("code").getAsInt() != 200) {
                ErrorLogger.getInstance().log(DoubleGisSearchApi.class, "2gis answered " + response.code());
                return addresses;
            }
            for (JsonElement item : body.getAsJsonObject("result").getAsJsonArray("items")) {
                // If parsing one item throws, the catch below logs it, and the items added before
                // it are still returned.
                addresses.add(parse(item.getAsJsonObject()));
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
        return addresses;
    }

    private static Address parse(JsonObject item) {
        String type = item.get("type").getAsString();
        String name = item.get("name").getAsString();
        String city = null;
        // When several city divisions are listed, the last one wins.
        if (item.has("adm_div")) {
            for (JsonElement div : item.getAsJsonArray("adm_div")) {
                if ("city".equals(div.getAsJsonObject().get("type").getAsString())) {
                    city = div.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        // A street item names the street itself; other types get their street only from the
        // address components below.
        String street = "street".equals(type) ? name : null;
        String house = null;
        if (item.has("address") && item.getAsJsonObject("address").has("components")) {
            // Only the first component is read; its street and number override the defaults, and
            // without a number the house stays null.
            JsonObject component = item.getAsJsonObject("address").getAsJsonArray("components").get(0).getAsJsonObject();
            street = component.has("street") ? component.get("street").getAsString() : street;
            house = component.has("number") ? component.get("number").getAsString() : null;
        }
        // "selection" — точка в виде WKT: "POINT(долгота широта)".
        String[] pos = item.getAsJsonObject("geometry").get("selection").getAsString()
                .replaceAll("[^0-9. -]", "").trim().split(" ");
        // Buildings become houses and streets become streets; administrative areas get no type,
        // and every other item becomes a point.
        Address.AddressType addressType = "building".equals(type) ? Address.AddressType.HOUSE
                : "street".equals(type) ? Address.AddressType.STREET
                : "adm_div".equals(type) ? null : Address.AddressType.POINT;
        // The description is the city when one was found, otherwise full_name. Example: selection
        // "POINT(37.5 55.7)" is stripped to "37.5 55.7", so pos[0] is longitude 37.5 and pos[1] is
        // latitude 55.7, passed latitude first.
        return new Address(addressType, name, city != null ? city : item.get("full_name").getAsString(), street, house,
                city, Double.parseDouble(pos[1]), Double.parseDouble(pos[0]), AddressSearchProvider.SearchMode.DOUBLE_GIS);
    }

    /**
     * synchronized so that concurrent first calls build only one service; Retrofit requires the
     * base URL to end with a slash.
     */
    private static synchronized Service getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(TaxophoneApplication.getInstance().getString(R.string.geocoder_2gis_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Service.class);
        }
        return service;
    }
}
