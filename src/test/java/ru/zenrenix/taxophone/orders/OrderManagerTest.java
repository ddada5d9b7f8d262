/*
 * Tests the order-state OrderManager directly against the stub's order endpoints, with no screens,
 * for one session opened under "token-1". Most tests place points in the manager's session, then
 * call its Rx methods with blocking calls and check the parsed results: the estimate, the create,
 * track and cancel cycle, refusals and address checks. The last test checks, through Gson, how
 * OrderRequest writes its address list and how PriceSurge reads its kind.
 */
package ru.zenrenix.taxophone.orders;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.order.request.OrderRequest;
import ru.zenrenix.taxophone.provider.order.request.PriceSurge;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderCreateResponse;
import stubserver.OrderEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.newOrderSession;
import static ru.zenrenix.taxophone.TestSupport.settings;

@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {
    @Rule
    public final StubRule server = new StubRule();
    private OrderEndpoints stub;
    private OrderManager manager;

    @Before
    public void setUp() {
        stub = server.area(OrderEndpoints.class);
        newOrderSession("token-1");
        manager = OrderManager.getInstance();
    }

    /**
     * The address has coordinates only and no title; the validation test shows that such an
     * arrival fails the route check, unlike one wrapped from a RecentAddress.
     */
    private static Address point(double lat, double lon) {
        Address address = new Address();
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /**
     * The route runs about 2.45 km south and 1.1 km west, roughly 2.7 km in a straight line.
     */
    private void route() {
        manager.getSession().setDeparture(point(55.7520, 37.6175));
        manager.getSession().setArrival(point(55.7300, 37.6000));
    }

    @Test
    public void estimateOfTwoPointRoute() {
        route();
        PriceSurge estimate = manager.buildEstimateRequest().blockingGet();
        // Economy: 99 + 25 per km over about 2.7 km.
        assertEquals(166, estimate.getCoefficient(), 2);
        assertFalse(estimate.isTariffIncreased());

        // A 1.5 surge on the stub turns the same route into an increased tariff.
        stub.surge = 1.5;
        assertTrue(manager.buildEstimateRequest().blockingGet().isTariffIncreased());
    }

    @Test
    public void orderIsCreatedTrackedAndCancelled() {
        route();
        OrderCreateResponse response = manager.createOrder().blockingGet();
        assertTrue(response.isSuccess());
        assertEquals(response.getOrderId().longValue(), manager.getCurrentOrder().getId());

        // A single advance takes the new order to crew_assigned, with a crew and an arrival time
        // filled in.
        stub.advance(response.getOrderId());
        CurrentOrder order = manager.fetchCurrentOrder().blockingFirst();
        assertEquals("crew_assigned", order.getState());
        assertEquals("А123ВС 77", order.getCrew().getCarNumber());
        assertFalse(order.getTimeToArrive().isEmpty());
        assertFalse(manager.isFinalStatus());

        manager.cancelOrder().blockingAwait();
        order = manager.fetchCurrentOrder().blockingFirst();
        // After cancellation the order counts as both cancelled and completed, which makes the
        // status final.
        assertTrue(order.isCancelled() && order.isCompleted());
        assertEquals("Заказ отменён клиентом", order.getCancelReason());
        assertTrue(manager.isFinalStatus());
    }

    @Test
    public void createRefusals() {
        manager.getSession().setDeparture(point(55.7520, 37.6175));
        // With no crews, the stub refuses even a valid departure as crew-unavailable.
        stub.crews.clear();
        assertTrue(manager.createOrder().blockingGet().isCrewUnavailable());

        // A blank departure gives a data error, and neither refusal leaves a current order behind.
        manager.getSession().setDeparture(new Address());
        assertTrue(manager.createOrder().blockingGet().hasDataError());
        assertEquals(null, manager.getCurrentOrder());
    }

    @Test
    public void addressValidation() {
        String departureText = TaxophoneApplication.getInstance().getString(R.string.departure_address);
        String arrivalText = TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        Address verified = new Address(new RecentAddress(point(55.75, 37.62)));

        // With empty settings, a blank departure fails the address check with the departure text,
        // while the route check still passes.
        settings("{}");
        manager.getSession().setDeparture(new Address());
        assertFalse(manager.validateAddresses());
        assertEquals(departureText, manager.getDepartureError());
        assertTrue(manager.validateRouteAddresses());

        manager.getSession().setDeparture(verified);
        assertTrue(manager.validateAddresses());

        // A required departure that has no title yet passes the first check.
        settings("{\"departure_required\":true}");
        manager.getSession().setDeparture(new Address());
        assertTrue(manager.validateAddresses());

        // With the route check on and the arrival in use, an arrival with coordinates only fails
        // and yields the arrival error text.
        settings("{\"route_point_check\":true,\"arrival_used\":true}");
        manager.getSession().setDeparture(verified);
        manager.getSession().setArrival(point(55.73, 37.60));
        assertFalse(manager.validateRouteAddresses());
        assertEquals(arrivalText, manager.getArrivalError());
    }

    @Test
    public void requestAddressListAndSurgeKinds() {
        Gson gson = new Gson();
        OrderRequest empty = new OrderRequest();
        empty.setAddresses(Collections.<Address>emptyList());
        JsonObject json = gson.toJsonTree(empty).getAsJsonObject();
        // An empty list is written as a single placeholder entry whose address is an empty string.
        assertEquals(1, json.getAsJsonArray("addresses").size());
        assertEquals("", json.getAsJsonArray("addresses").get(0).getAsJsonObject().get("address").getAsString());

        OrderRequest cut = new OrderRequest();
        cut.setAddresses(Arrays.asList(point(55.1, 37.1), null, point(55.2, 37.2)));
        json = gson.toJsonTree(cut).getAsJsonObject();
        // Only the points before the null are written, so the list keeps just the first point,
        // latitude 55.1.
        assertEquals(1, json.getAsJsonArray("addresses").size());
        assertEquals(55.1, json.getAsJsonArray("addresses").get(0).getAsJsonObject().get("lat").getAsDouble(), 0);

        // Only the exact lowercase "increased" counts as a raise; "Increased" does not, and a
        // reduced kind keeps its coefficient of 0.8.
        assertTrue(new PriceSurge("increased", "", 2).isTariffIncreased());
        assertFalse(new PriceSurge("Increased", "", 2).isTariffIncreased());
        assertFalse(new PriceSurge("reduced", "", 0.8).isTariffIncreased());
        assertEquals(0.8, new PriceSurge("reduced", "", 0.8).getCoefficient(), 0);
    }
}
