/*
 * Checks address lookup through AddressProvider against the stub server, both by free text and by
 * a map point, for each geocoding mode. Each mode is set through the server settings, and the
 * search provider singleton is then reset so that it picks up the new mode. Every search blocks on
 * the returned reactive result. The tests compare the first address name and the set of sources
 * behind the results. The second test covers the city prefix in a query, the fallback from local
 * data to Yandex, and a query that names a street and a house.
 */
package ru.zenrenix.taxophone.addresses;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.geocoding.AddressProvider;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.AddressQuery;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider.SearchMode;
import ru.zenrenix.taxophone.view.view.model.AddressType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.resetInstances;
import static ru.zenrenix.taxophone.TestSupport.settings;
import static ru.zenrenix.taxophone.provider.search.AddressSearchProvider.SearchMode.*;

/** J23, J24: address by map pin and by text, through the app's AddressProvider, in each geocoding mode. */
@RunWith(RobolectricTestRunner.class)
public class GeocodingTest {

    /**
     * Serves the app's requests from the stub server for the length of each test.
     */
    @Rule
    public final StubRule server = new StubRule();

    /** The server settings choose the mode; the provider reads it once, so it is made anew. */
    private static void useMode(SearchMode mode) throws Exception {
        // The mode goes in as its numeric code from getCode, under the geocoding_mode key.
        settings("{\"geocoding_mode\":" + mode.getCode() + "}");
        // Without this reset the cached provider would keep the mode of the previous row or test.
        resetInstances(AddressSearchProvider.class);
    }

    /**
     * Blocks until the provider answers; every search here is made for a departure address.
     */
    private static List<Address> search(String text, AddressQuery query) {
        return AddressProvider.getInstance().search(text, query, AddressType.DEPARTURE).blockingGet();
    }

    /**
     * An EnumSet ignores order and duplicates, so it can be compared with EnumSet.of regardless of
     * how many addresses each source gave.
     */
    private static Set<SearchMode> sources(List<Address> addresses) {
        Set<SearchMode> sources = EnumSet.noneOf(SearchMode.class);
        for (Address address : addresses) {
            sources.add(address.getSource());
        }
        return sources;
    }

    @Test
    public void textSearchAndPinLookupInEachMode() throws Exception {
        // Each row pairs a mode with the sources its results must come from: a THEN mode expects
        // only its first source, because that source already has the house, and an AND mode
        // expects both sources.
        Object[][] cases = {
                {YANDEX, EnumSet.of(YANDEX)}, {LOCAL, EnumSet.of(LOCAL)}, {TAXI_MASTER, EnumSet.of(TAXI_MASTER)},
                {DOUBLE_GIS, EnumSet.of(DOUBLE_GIS)}, {GOOGLE, EnumSet.of(GOOGLE)},
                {LOCAL_THEN_YANDEX, EnumSet.of(LOCAL)}, {TAXI_MASTER_THEN_YANDEX, EnumSet.of(TAXI_MASTER)},
                {LOCAL_AND_YANDEX, EnumSet.of(LOCAL, YANDEX)}, {TAXI_MASTER_AND_YANDEX, EnumSet.of(TAXI_MASTER, YANDEX)}};
        for (Object[] c : cases) {
            useMode((SearchMode) c[0]);
            List<Address> found = search("Ленина 5", null);
            // The mode is in the message, so a failure names the row it came from.
            assertEquals(c[0] + " search", "улица Ленина, 5", found.get(0).getName());
            assertEquals(c[0] + " search", c[1], sources(found));

            // The pin is some 13 m from house 5; the nearest house comes first.
            List<Address> near = AddressProvider.getInstance().findAddresses(new GeoPoint(56.0001, 40.0021)).blockingFirst();
            assertEquals(c[0] + " pin", "улица Ленина, 5", near.get(0).getName());
            assertEquals(c[0] + " pin", c[1], sources(near));
        }
    }

    @Test
    public void cityPrefixFallbackAndHousesOfPickedStreet() throws Exception {
        useMode(LOCAL);
        // The leading city name does not stop local data from finding the street; the answer uses
        // the stored street form.
        assertEquals("Садовая улица, 4", search("Тестоград, Садовая 4", null).get(0).getName());
        // Local data has no such house, and LOCAL mode has nothing to fall back to, so the list is
        // empty.
        assertTrue(search("Мира 12", null).isEmpty());

        // Not on the device: the Yandex geocoder is asked instead.
        useMode(LOCAL_THEN_YANDEX);
        Address found = search("Мира 12", null).get(0);
        assertEquals("проспект Мира, 12", found.getName());
        assertEquals(YANDEX, found.getSource());

        // A picked street is searched for its houses only.
        useMode(TAXI_MASTER);
        // The text and street hold the picked street, and the house narrows the search to that one
        // house.
        AddressQuery query = new AddressQuery();
        query.setText("улица Ленина");
        query.setStreet("улица Ленина");
        query.setHouse("3");
        // The search text is null, so only the query drives this search.
        List<Address> houses = search(null, query);
        assertEquals(1, houses.size());
        assertEquals("улица Ленина, 3", houses.get(0).getName());
        // The result is a house, not the street that was picked.
        assertEquals(Address.AddressType.HOUSE, houses.get(0).getType());
    }
}
