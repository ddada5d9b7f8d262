/*
 * Resolves free-text or structured address queries, and addresses near a map point, through one or
 * two geocoding backends picked by a mode code read from configuration. One lazily created
 * instance reads that code once, in its constructor, and both public entry points switch on the
 * stored mode. Each private helper calls a backend API and filters the list it gets back. The
 * combined modes either append a Yandex list to the first backend's list ("AND") or query Yandex
 * only when the first list comes back empty ("THEN"). Search results then pass shared query and
 * type filtering, and both entry points turn a null list into an empty one.
 */
package ru.zenrenix.taxophone.provider.search;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.AddressQuery;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.geocoding.model.ParsedQuery;
import ru.zenrenix.taxophone.provider.geocoding.search.doublegis.DoubleGisNearbyApi;
import ru.zenrenix.taxophone.provider.geocoding.search.doublegis.DoubleGisSearchApi;
import ru.zenrenix.taxophone.provider.geocoding.search.local.LocalNearbyApi;
import ru.zenrenix.taxophone.provider.geocoding.search.local.LocalSearchApi;
import ru.zenrenix.taxophone.provider.geocoding.search.zenrenix.ZenreNixNearbyApi;
import ru.zenrenix.taxophone.provider.geocoding.search.zenrenix.ZenreNixSearchApi;
import ru.zenrenix.taxophone.provider.geocoding.search.yandex.YandexNearbyApi;
import ru.zenrenix.taxophone.provider.geocoding.search.yandex.YandexSearchApi;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class AddressSearchProvider {

    /**
     * Each constant carries the integer code stored in configuration. The constant names do not
     * always match the APIs used: TAXI_MASTER modes go to the ZenreNix helpers, and GOOGLE goes
     * through the ZenreNix APIs with other flags.
     */
    public enum SearchMode {

        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),

        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),

        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),

        DOUBLE_GIS(7),

        GOOGLE(8);

        private final int code;

        SearchMode(int code) {
            this.code = code;
        }

        /**
         * Scans all constants in declaration order and returns the first whose code matches. A
         * code with no match, for example 9, gives UNKNOWN, which search() and nearby() handle by
         * returning an empty list.
         */
        public static SearchMode fromCode(int code) {
            for (SearchMode mode : values()) {
                if (mode.getCode() == code) {
                    return mode;
                }
            }

            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Created on first use by getInstance(); there is no locking around the null check.
     */
    private static AddressSearchProvider instance;
    /**
     * Set once in the constructor and never changed, so a new configured code takes effect only
     * for a newly created instance.
     */
    private SearchMode searchMode;

    /**
     * Logs the resolved mode, which shows when an unmatched configured code has fallen back to
     * UNKNOWN.
     */
    private AddressSearchProvider() {
        searchMode = SearchMode.fromCode(GeocodingConfig.getSearchModeCode());

        ErrorLogger.getInstance().log(getClass(), "установлен тип геокодирования " + searchMode);
    }

    public static AddressSearchProvider getInstance() {
        if (instance == null) {
            instance = new AddressSearchProvider();
        }

        return instance;
    }

    private ArrayList<Address> zenreNixNearby(GeoPoint point, double nearbyRadius) {
        // The result of the API call is narrowed by AddressFilter.filter against the queried point
        // before it is returned.
        return AddressFilter.filter(point, ZenreNixNearbyApi.nearby(point, nearbyRadius, false, true));
    }

    private ArrayList<Address> zenreNixSearch(String query, AddressQuery addressQuery) {
        // Requests ten times the configured search limit, so a limit of 5 is sent as "50". The
        // later filters then have a wider pool to choose from.
        String limit = String.valueOf(GeocodingConfig.getSearchLimit() * 10);
        ArrayList<Address> addresses;

        // A structured query sends its text, house and street, with a null house or street sent as
        // an empty string. Only HOUSE results are kept in that case.
        if (addressQuery != null) {
            addresses = ZenreNixSearchApi.search(addressQuery.getText(), addressQuery.getHouse() != null ? addressQuery.getHouse() : "",
                    addressQuery.getStreet() != null ? addressQuery.getStreet() : "", limit, false, true, true);
            addresses = AddressFilter.filter(addresses, new Address.AddressType[] { Address.AddressType.HOUSE });
        } else {
            // A free-text query has its city pulled out and is rebuilt around it. It is then
            // parsed separately, and the parsed city is added to the rebuilt text for the request.
            String city = QueryParser.extractCity(query);
            String text = QueryParser.buildQuery(query, city);

            ParsedQuery parsedQuery = QueryParser.parse(query);
            addresses = ZenreNixSearchApi.search(QueryParser.buildQuery(text, parsedQuery.getCity()), "", city, limit, false, true, false);
            // When the parsed text has no house number, only POINT and STREET results are kept.
            if (parsedQuery.getHouse() == null) {
                addresses = AddressFilter.filter(addresses, new Address.AddressType[] { Address.AddressType.POINT, Address.AddressType.STREET });
            }
        }

        // Both branches finish the same way: the optional general filter, then matching against
        // the raw query, then duplicate removal.
        return AddressFilter.removeDuplicates(
                AddressFilter.matchQuery((GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses),
                        query));
    }

    private ArrayList<Address> doubleGisNearby(GeoPoint point, double radius) {
        // The point is sent as "latitude,longitude" text, so 55.75 and 37.61 become "55.75,37.61".
        // The two lists after it name the response fields and the object types requested.
        return AddressFilter.filter(point, DoubleGisNearbyApi.nearby(point.getLatitude() + "," + point.getLongitude(),
                radius,
                "items.address,items.adm_div,items.geometry.selection",
                "attraction,building,poi,street,gate,parking",
                "1",
                GeocodingConfig.getDoubleGisApiKey()));
    }

    private ArrayList<Address> doubleGisSearch(String query, AddressQuery addressQuery) {
        // Two different limits are passed: the DoubleGis limit and the general search limit, both
        // as strings.
        ArrayList<Address> addresses = DoubleGisSearchApi.search(query,
                String.valueOf(GeocodingConfig.getDoubleGisLimit()),
                "items.address,items.adm_div,items.geometry.selection",
                String.valueOf(GeocodingConfig.getSearchLimit()),
                GeocodingConfig.getDoubleGisApiKey());

        return (GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses);
    }

    private ArrayList<Address> googleNearby(GeoPoint point, double nearbyRadius) {
        // Goes through the same nearby API as ZenreNix, but with the two boolean flags swapped.
        return AddressFilter.filter(point, ZenreNixNearbyApi.nearby(point, nearbyRadius, true, false));
    }

    private ArrayList<Address> googleSearch(String query, AddressQuery addressQuery) {
        // A null query short-circuits to null. search() still passes that null through its filters
        // before it turns it into an empty list.
        if (query == null) {
            return null;
        }

        ParsedQuery parsedQuery = QueryParser.parse(query);

        // The request is built from the parsed street, house and city. The flags are the reverse
        // of the free-text ZenreNix call in zenreNixSearch.
        ArrayList<Address> addresses = ZenreNixSearchApi.search(parsedQuery.getStreet(),
                parsedQuery.getHouse(),
                parsedQuery.getCity(),
                String.valueOf(GeocodingConfig.getSearchLimit()),
                true,
                false,
                false);

        return (GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses);
    }

    private ArrayList<Address> localNearby(GeoPoint point, final double nearbyRadius) {
        return AddressFilter.filter(point, LocalNearbyApi.nearby(point, nearbyRadius, TaxophoneApplication.getInstance()));
    }

    private ArrayList<Address> localSearch(String query, AddressQuery addressQuery) {
        ArrayList<Address> addresses;

        // A structured query passes its street, text and house as separate arguments.
        if (addressQuery != null) {
            addresses = LocalSearchApi.search(addressQuery.getStreet(), addressQuery.getText(), addressQuery.getHouse(), TaxophoneApplication.getInstance());
        } else {
            ParsedQuery parsedQuery = QueryParser.parse(query);
            // For free text, the parsed city is folded into the street before the parsed query is
            // handed to the local store.
            parsedQuery.setStreet(QueryParser.buildQuery(parsedQuery.getStreet(), parsedQuery.getCity()));
            addresses = LocalSearchApi.search(parsedQuery, TaxophoneApplication.getInstance());
        }

        // Uses the same post-processing chain as zenreNixSearch: optional filter, query matching,
        // duplicate removal.
        return AddressFilter.removeDuplicates(
                AddressFilter.matchQuery((GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses),
                        query));
    }

    private ArrayList<Address> yandexNearby(GeoPoint point) {
        return AddressFilter.filter(point, YandexNearbyApi.nearby(point));
    }

    private ArrayList<Address> yandexSearch(String query, AddressQuery addressQuery) {
        String region;
        ArrayList<Address> addresses = null;

        // A region set in app settings takes priority over the configured default.
        if (AppSettings.getInstance().getRegion() != null)
            region = AppSettings.getInstance().getRegion();
        else
            region = GeocodingConfig.getDefaultRegion();

        if (addressQuery != null) {
            // The house is appended after a space, so text "Lenina" with house "5" is sent as
            // "Lenina 5". A null house sends the text alone.
            String house = (addressQuery.getHouse() != null ? " " + addressQuery.getHouse() : "");
            addresses = YandexSearchApi.search(addressQuery.getText() + house, region, GeocodingConfig.getApiKey());

            // A structured query with a street keeps only results that AddressFilter.filter
            // matches against that street.
            if (addressQuery.getStreet() != null) {
                addresses = AddressFilter.filter(addresses, addressQuery.getStreet());
            }
        } else {
            addresses = YandexSearchApi.search(query, region, GeocodingConfig.getApiKey());
        }

        return (GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses);
    }

    private ArrayList<Address> localAndYandexNearby(final GeoPoint point, final double nearbyRadius) {
        // The local list is extended in place, so this relies on localNearby returning a non-null
        // list. The combined list is filtered against the point again.
        ArrayList<Address> addresses = localNearby(point, nearbyRadius);
        addresses.addAll(yandexNearby(point));

        return AddressFilter.filter(point, addresses);
    }

    private ArrayList<Address> localAndYandexSearch(String query, AddressQuery addressQuery) {
        // Both backends are always queried, and the local results come first in the combined list.
        ArrayList<Address> addresses = localSearch(query, addressQuery);
        addresses.addAll(yandexSearch(query, addressQuery));

        return (GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses);
    }

    private ArrayList<Address> localThenYandexSearch(String query, AddressQuery addressQuery) {
        ArrayList<Address> addresses = localSearch(query, addressQuery);

        // The fallback test is made after filtering. A local list that is emptied by the filter
        // still leads to a Yandex query.
        if (GeocodingConfig.isFilterEnabled()) {
            addresses = AddressFilter.filter(addresses);
        }

        if (addresses.isEmpty()) {
            ArrayList<Address> yandexAddresses = yandexSearch(query, addressQuery);
            addresses.addAll(GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(yandexAddresses) : yandexAddresses);
        }

        return addresses;
    }

    private ArrayList<Address> localThenYandexNearby(final GeoPoint point, final double nearbyRadius) {
        // Yandex is queried only when the local nearby list is empty. A non-empty local list is
        // returned without a Yandex request.
        ArrayList<Address> addresses = localNearby(point, nearbyRadius);

        if (addresses.isEmpty()) {
            addresses.addAll(yandexNearby(point));
        }

        return AddressFilter.filter(point, addresses);
    }

    private ArrayList<Address> zenreNixAndYandexNearby(final GeoPoint point, final double nearbyRadius) {
        // The ZenreNix list comes first, then the Yandex results, and the combined list is
        // filtered against the point.
        ArrayList<Address> addresses = zenreNixNearby(point, nearbyRadius);
        addresses.addAll(yandexNearby(point));

        return AddressFilter.filter(point, addresses);
    }

    private ArrayList<Address> zenreNixAndYandexSearch(String query, AddressQuery addressQuery) {
        ArrayList<Address> addresses = zenreNixSearch(query, addressQuery);

        // Yandex is always queried. Its results are kept only when the ZenreNix list is
        // non-null; otherwise null is returned.
        ArrayList<Address> yandexAddresses = yandexSearch(query, addressQuery);
        if (addresses != null) {
            addresses.addAll(yandexAddresses);
        }

        // The general filter runs only on a non-null list with filtering enabled; a null list is
        // returned unchanged.
        return ((addresses != null) && GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(addresses) : addresses);
    }

    private ArrayList<Address> zenreNixThenYandexSearch(String query, AddressQuery addressQuery) {
        ArrayList<Address> addresses = zenreNixSearch(query, addressQuery);

        // Filtering happens before the emptiness check, so results the filter removes can still
        // lead to the Yandex fallback.
        if (GeocodingConfig.isFilterEnabled()) {
            addresses = AddressFilter.filter(addresses);
        }

        // A null ZenreNix result is returned as is, with no Yandex fallback.
        if ((addresses != null) && addresses.isEmpty()) {
            ArrayList<Address> yandexAddresses = yandexSearch(query, addressQuery);
            addresses.addAll(GeocodingConfig.isFilterEnabled() ? AddressFilter.filter(yandexAddresses) : yandexAddresses);
        }

        return addresses;
    }

    private ArrayList<Address> zenreNixThenYandexNearby(final GeoPoint point, final double nearbyRadius) {
        // Works like localThenYandexNearby, but the first query goes to ZenreNix.
        ArrayList<Address> addresses = zenreNixNearby(point, nearbyRadius);

        if (addresses.isEmpty()) {
            addresses.addAll(yandexNearby(point));
        }

        return AddressFilter.filter(point, addresses);
    }

    /**
     * Dispatches on the stored mode. Every result, including null and the empty list for UNKNOWN,
     * is then matched against the raw query and filtered by the requested address type.
     */
    public ArrayList<Address> search(String query, AddressQuery addressQuery, AddressType addressType) {
        ArrayList<Address> addresses;

        switch (getSearchMode()) {
            case YANDEX:
                addresses = yandexSearch(query, addressQuery);
                break;

            case LOCAL:
                addresses = localSearch(query, addressQuery);
                break;

            case TAXI_MASTER:
                addresses = zenreNixSearch(query, addressQuery);
                break;

            case LOCAL_AND_YANDEX:
                addresses = localAndYandexSearch(query, addressQuery);
                break;

            case LOCAL_THEN_YANDEX:
                addresses = localThenYandexSearch(query, addressQuery);
                break;

            case TAXI_MASTER_AND_YANDEX:
                addresses = zenreNixAndYandexSearch(query, addressQuery);
                break;

            case TAXI_MASTER_THEN_YANDEX:
                addresses = zenreNixThenYandexSearch(query, addressQuery);
                break;

            case DOUBLE_GIS:
                addresses = doubleGisSearch(query, addressQuery);
                break;

            case GOOGLE:
                addresses = googleSearch(query, addressQuery);
                break;

            default:
                addresses = new ArrayList<>();
                break;
        }

        // These two filters run even for helpers that already matched the query. They are the only
        // step that applies addressType.
        addresses = AddressFilter.matchQuery(addresses, query);

        addresses = AddressFilter.filter(addresses, addressType);

        // Callers never receive null from this method.
        return (addresses != null ? addresses : new ArrayList<Address>());
    }

    public ArrayList<Address> nearby(GeoPoint point) {
        ArrayList<Address> addresses;

        // The radius is read from configuration on every call. The Yandex-only mode does not use
        // it.
        double nearbyRadius = GeocodingConfig.getNearbyRadius();

        switch (getSearchMode()) {
            case YANDEX:
                addresses = yandexNearby(point);
                break;

            case LOCAL:
                addresses = localNearby(point, nearbyRadius);
                break;

            case TAXI_MASTER:
                addresses = zenreNixNearby(point, nearbyRadius);
                break;

            case LOCAL_THEN_YANDEX:
                addresses = localThenYandexNearby(point, nearbyRadius);
                break;

            case TAXI_MASTER_THEN_YANDEX:
                addresses = zenreNixThenYandexNearby(point, nearbyRadius);
                break;

            case LOCAL_AND_YANDEX:
                addresses = localAndYandexNearby(point, nearbyRadius);
                break;

            case TAXI_MASTER_AND_YANDEX:
                addresses = zenreNixAndYandexNearby(point, nearbyRadius);
                break;

            case DOUBLE_GIS:
                addresses = doubleGisNearby(point, nearbyRadius);
                break;

            case GOOGLE:
                addresses = googleNearby(point, nearbyRadius);
                break;

            default:
                addresses = new ArrayList<Address>();
                break;
        }

        // A null list from a helper becomes an empty list, just as in search().
        return (addresses != null ? addresses : new ArrayList<Address>());
    }

    /**
     * Returns the mode fixed at construction, which may be UNKNOWN.
     */
    public SearchMode getSearchMode() {
        return searchMode;
    }

}
