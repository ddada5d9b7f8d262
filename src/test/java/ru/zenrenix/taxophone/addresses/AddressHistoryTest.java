/*
 * Checks the address history on the test database: order routes are saved with repeats counted and
 * empty points skipped, entries can be deleted, and the list is cut to 30 by score. Each test
 * resets the database and history singletons first and closes the database at the end.
 */
package ru.zenrenix.taxophone.addresses;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.addresses.store.RecentAddressStore;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderCreateResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static ru.zenrenix.taxophone.TestSupport.recentAddress;
import static ru.zenrenix.taxophone.TestSupport.resetInstances;

/** J15: the address history kept from order routes. */
@RunWith(RobolectricTestRunner.class)
public class AddressHistoryTest {

    /**
     * The database provider is reset with the history provider, so neither keeps a handle on the
     * previous test's database.
     */
    @Before
    public void setUp() throws Exception {
        // Each test has a fresh app and database file: drop the singletons bound to the last one.
        resetInstances(DatabaseProvider.class, AddressHistoryProvider.class);
    }

    @After
    public void tearDown() {
        // Closes the database this test opened, so it is not left open once the test ends.
        DatabaseProvider.getInstance().getDatabase().close();
    }

    /**
     * Every route point is the same geocoded house at 56, 40 with the note "search"; only the
     * title differs.
     */
    private static Address routePoint(String title) {
        return new Address(new ru.zenrenix.taxophone.provider.geocoding.model.Address(
                ru.zenrenix.taxophone.provider.geocoding.model.Address.AddressType.HOUSE, title, "Тестоград",
                null, null, "Тестоград", 56, 40, null), "search");
    }

    @Test
    public void routeOfEachOrderGoesToHistoryAndRepeatsAreCounted() {
        AddressHistoryProvider history = AddressHistoryProvider.getInstance();
        // The response carries order id 7; saveRouteAddresses hands it back unchanged, as
        // assertSame checks.
        OrderCreateResponse response = new OrderCreateResponse(0, 7L);
        assertSame(response, Single.wrap(history.saveRouteAddresses(
                Arrays.asList(routePoint("улица Ленина, 5"), routePoint("Садовая улица, 4")), response)).blockingGet());
        // The same address again, and an empty point and one without a title, neither kept.
        Single.wrap(history.saveRouteAddresses(
                Arrays.asList(routePoint("улица Ленина, 5"), new Address(), null), response)).blockingGet();

        // Five points were saved, but the repeat is merged and the empty and null points are
        // dropped, leaving two entries.
        List<RecentAddress> list = history.getRecentAddresses().blockingGet();
        assertEquals(2, list.size());
        assertEquals("улица Ленина, 5", list.get(0).getTitle());
        // The address saved twice has count 2 and comes first; the other has 1.
        assertEquals(2, list.get(0).getUsageCount());
        assertEquals(1, list.get(1).getUsageCount());

        // After the first entry is deleted, the remaining address moves to the top.
        history.deleteAddress(list.get(0)).blockingAwait();
        assertEquals("Садовая улица, 4", history.getRecentAddresses().blockingGet().get(0).getTitle());
    }

    @Test
    public void historyKeepsThirtyBestScoredAddresses() {
        // Same age, more uses = higher score.
        Date anHourAgo = new Date(System.currentTimeMillis() - 3_600_000);
        // Address i gets i uses at the same age, so a higher i means a higher score and address 31
        // scores highest.
        for (int i = 1; i <= 31; i++) {
            RecentAddressStore.addAddress(recentAddress("Адрес " + i, i, anHourAgo)).blockingAwait();
        }
        List<RecentAddress> list = AddressHistoryProvider.getInstance().getRecentAddresses().blockingGet();
        // Of 31 stored addresses, 30 come back: address 1, the lowest score, is dropped, so the
        // list runs from 31 down to 2.
        assertEquals(30, list.size());
        assertEquals("Адрес 31", list.get(0).getTitle());
        assertEquals("Адрес 2", list.get(29).getTitle());
    }
}
