/*
 * Robolectric tests that drive the app from the launcher to the main screen against the stub
 * server, with the screen size fixed by the qualifiers at 720 by 1280 pixels. Each test first
 * seeds the stub (crews, tariffs, cards, orders) and the local order session, then runs
 * InitialActivity and follows the intent it starts into MainActivity. Results are read from views
 * by waiting in loops that move the main looper's clock between checks. The route is written into
 * the OrderManager session before the launcher runs. The order tests reset OrderManager and the
 * crew repository so the next run rebuilds them from the stub.
 */
package ru.zenrenix.taxophone.ordering;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.geocoding.model.Address.AddressType;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.options.storage.DiscountScreenPrefs;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;
import ru.zenrenix.taxophone.view.view.map.OsmMapView;
import ru.zenrenix.taxophone.view.view.model.AddressMarker;
import stubserver.AccountEndpoints;
import stubserver.CatalogEndpoints;
import stubserver.OrderEndpoints;
import stubserver.PaymentEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.nextScreen;
import static ru.zenrenix.taxophone.TestSupport.newAppRun;
import static ru.zenrenix.taxophone.TestSupport.poll;
import static ru.zenrenix.taxophone.TestSupport.resetInstances;
import static ru.zenrenix.taxophone.TestSupport.signIn;

/** J23-J27, J31, J38, J39 driven from the main screen (map and order panel) against the stub. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenOrderTest {

    @Rule
    public final StubRule server = new StubRule();
    private OrderEndpoints orders;

    @Before
    public void setUp() throws Exception {
        orders = server.area(OrderEndpoints.class);
        // The largest long value as the step, so the paid-trip test moves its order on with
        // explicit advance calls until it reaches calc_completed.
        orders.stepMillis = Long.MAX_VALUE;
        // The tests cast the map container's child to OsmMapView and look up osm_map_view, so with
        // another map type those casts and lookups would fail.
        server.area(CatalogEndpoints.class).profiles.get("1").setting("map_type", "osm");
        // A new run of the app that has shown its guides already.
        newAppRun(ru.zenrenix.taxophone.provider.search.AddressSearchProvider.class);
        DiscountScreenPrefs.markGuidesShown();
    }

    /** A signed-in client with an e-mail who has accepted the stub service's privacy policy (version 1). */
    private void signedIn() {
        signIn(server.area(AccountEndpoints.class));
        server.area(AccountEndpoints.class).clients.get(TestSupport.PHONE).email = "ivan@example.com";
        AuthPrefs.setPrivacyPolicyVersion(1);
    }

    /** The launcher loads the stub's catalogue and service, then opens the main screen. */
    private static MainActivity openMain() throws Exception {
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent intent = nextScreen(initial);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The service's settings (the map type among them) are loaded before the map is built.
        await(() -> ru.zenrenix.taxophone.provider.startup.AppInitializer.getInstance().getInitSubject().hasValue());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Used as the step of await and poll: each call moves the main looper's clock 200 ms ahead and
     * runs the tasks that became due, so delayed work can run between two checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Row 0 of this container is the departure and row 1 the arrival, as the tests read them.
     */
    private static ViewGroup route(Activity main) {
        return main.findViewById(R.id.order_panel_route);
    }

    /**
     * Fails if the row does not exist yet, which is why the arrival check first tests the child
     * count.
     */
    private static String rowTitle(Activity main, int row) {
        return ((TextView) route(main).getChildAt(row).findViewById(R.id.address_title)).getText().toString();
    }

    /**
     * Point i becomes a house titled "Дом i" in "Тестоград", latitude first, stored at route index
     * i; two points thus give the rows "Дом 0" and "Дом 1" that the later assertions expect.
     */
    private static void setRoute(double[]... points) {
        for (int i = 0; i < points.length; i++) {
            Address point = new Address(new ru.zenrenix.taxophone.provider.geocoding.model.Address(AddressType.HOUSE,
                    "Дом " + i, null, null, null, "Тестоград", points[i][0], points[i][1], null), "search");
            OrderManager.getInstance().getSession().setRoutePoint(i, point);
        }
    }

    /** J23: a drag of the map puts the pin near house 5; the departure row shows the stub's nearest house. */
    @Test
    public void movingThePinFillsTheDeparture() throws Exception {
        MainActivity main = openMain();
        // The map is the container's first child; the cast holds only because setUp chose the osm
        // map type.
        OsmMapView map = (OsmMapView) ((ViewGroup) main.findViewById(R.id.main_activity_map_view_container)).getChildAt(0);
        map.moveToPositionWithFlags(new AddressMarker(56.0001, 40.0020), false, false);
        // Two seconds of looper time let the move settle before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A vertical drag at x 360, the middle of the 720-pixel width: down at y 500, six moves 10
        // pixels apart down to y 560, each 20 ms later than the last, then up at 560, 60 pixels in
        // all.
        long t = 0;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 500, 0));
        for (int y = 510; y <= 560; y += 10) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 360, y, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 360, 560, 0));

        // The row is polled until the stub's reverse lookup has answered, and the session is then
        // checked so the row and the stored departure agree.
        await(MainScreenOrderTest::idle, () -> "улица Ленина, 5".equals(rowTitle(main, 0)));
        assertEquals("улица Ленина, 5", OrderManager.getInstance().getSession().getDeparture().getTitle());
    }

    /** J24: the arrival row opens the search; a street, then its house, fills the arrival. */
    @Test
    public void searchingStreetAndHouseFillsTheArrival() throws Exception {
        MainActivity main = openMain();
        route(main).getChildAt(1).findViewById(R.id.address_clickable_area).performClick();
        route(main).getChildAt(1).findViewById(R.id.address_clickable_area).performClick();

        EditText input = main.findViewById(R.id.edit_address_input);
        RecyclerView list = main.findViewById(R.id.suggested_addresses_recycler_view);
        input.setText("Садовая");
        // The pick waits for the street suggestion and taps it before the house number is added.
        pick(list, "Садовая улица");
        // append adds to whatever text the input holds after the first pick, rather than replacing
        // it.
        input.append(" 4");
        pick(list, "Садовая улица, 4");

        // The row count is tested first so that rowTitle is not called on a missing arrival row.
        await(MainScreenOrderTest::idle, () -> route(main).getChildCount() > 1 && "Садовая улица, 4".equals(rowTitle(main, 1)));
        assertEquals("Садовая улица, 4", OrderManager.getInstance().getSession().getArrival().getTitle());
    }

    /** Waits for the suggestion with the given title and taps it. */
    private static void pick(RecyclerView list, String title) throws Exception {
        // Only the rows the RecyclerView has attached are scanned, and a title must match exactly,
        // so "Садовая улица" never matches "Садовая улица, 4"; a null result makes poll try again
        // after another idle step.
        View item = poll(() -> {
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (((TextView) child.findViewById(R.id.address_title)).getText().toString().equals(title)) {
                    return child.findViewById(R.id.address_clickable_area);
                }
            }
            return null;
        });
        // A null here means poll gave up, and the message names the suggestion that never
        // appeared.
        assertNotNull("no suggestion " + title, item);
        item.performClick();
        // The idle step lets the choice be processed before the caller types more.
        idle();
    }

    /** J25, J26: the panel shows the draft's route rows and the city's car classes. */
    @Test
    public void routeRowsAndCarClassesShow() throws Exception {
        setRoute(new double[]{56.0, 40.0}, new double[]{56.003, 40.001});
        MainActivity main = openMain();
        HorizontalSwipeStackView<?> classes = main.findViewById(R.id.order_panel_car_classes);
        // The car classes are loaded asynchronously, so the route rows are read only after both
        // classes are present.
        await(MainScreenOrderTest::idle, () -> classes.getItems() != null && classes.getItems().size() == 2);
        assertEquals(Arrays.asList("Дом 0", "Дом 1"), Arrays.asList(rowTitle(main, 0), rowTitle(main, 1)));
        assertEquals(2, route(main).getChildCount());
        assertEquals("Economy", ((TextView) classes.findViewById(R.id.selected_item_container)
                .findViewById(R.id.car_class_name)).getText().toString());
    }

    /** J27: signed in, the panel shows the stub's price for the draft route. */
    @Test
    public void estimateShowsTheStubsPrice() throws Exception {
        signedIn();
        // Every group from 1 to 3 is priced 321, so the estimate is the same whichever car class
        // is selected.
        for (int group = 1; group <= 3; group++) orders.tariffs.put(group, new double[]{321, 0});
        setRoute(new double[]{56.0, 40.0}, new double[]{56.003, 40.001});
        MainActivity main = openMain();
        // Formatted with the locale LocaleManager reports, so the separator follows it: "321,00 ₽"
        // under a Russian locale, "321.00 ₽" under an English one.
        String price = String.format(LocaleManager.getInstance().getCurrentLocale(), "%.2f ₽", 321.0);
        await(MainScreenOrderTest::idle, () -> price.equals(TestSupport.text(main, R.id.preliminary_cost_value_text_view)));
    }

    /** J31: signed in, "next" then "order" creates the order and, once confirmed, opens the crew screen. */
    @Test
    public void creatingTheOrderOpensTheCrewScreen() throws Exception {
        signedIn();
        // Crew 20 stands about 100 metres from the departure at 56.0, 40.0.
        orders.addCrew(20, "Анна", "Т001ТТ 33", 56.0005, 40.0015);
        setRoute(new double[]{56.0, 40.0}, new double[]{56.003, 40.001});
        MainActivity main = openMain();
        View button = main.findViewById(R.id.order_panel_order_button);
        // The first tap only opens the requirements step; the second, after that step is visible,
        // sends the order.
        button.performClick();
        await(MainScreenOrderTest::idle, () -> main.findViewById(R.id.order_panel_requirements).getVisibility() == View.VISIBLE);
        button.performClick();

        DialogFragment dialog = poll(() -> {
            idle();
            return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CITY_OFFER_DIALOG_TAG");
        });
        assertNotNull("no confirmation", dialog);
        // The order already exists on the stub while the confirmation dialog is open, and its
        // route carries the titles set by setRoute.
        assertEquals(1, orders.orders.size());
        assertEquals(Arrays.asList("Дом 0", "Дом 1"), orders.orders.values().iterator().next().route.stream()
                .map(point -> point.address).collect(Collectors.toList()));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SelectCrewActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    /** J30: the free crews near the departure are markers on the main map; a busy one goes. */
    @Test
    public void freeCrewsShowOnTheMainMap() throws Exception {
        signedIn();
        // A one-unit refresh interval makes the crew list reload while the test polls, so the busy
        // flag set below shows up as a lost marker.
        server.area(CatalogEndpoints.class).profiles.get("1").setting("crews_refresh_interval", 1);
        orders.addCrew(20, "Анна", "Т001ТТ 33", 56.0005, 40.0015);
        orders.addCrew(21, "Борис", "Т002ТТ 33", 56.001, 40.0);
        setRoute(new double[]{56.0, 40.0});
        MainActivity main = openMain();
        org.osmdroid.views.MapView map = main.findViewById(R.id.osm_map_view);
        // Counts the items of every ItemizedIconOverlay on the map, so two free crews give 2.
        Callable<Integer> markers = () -> map.getOverlays().stream().filter(o -> o instanceof ItemizedIconOverlay)
                .mapToInt(o -> ((ItemizedIconOverlay<?>) o).size()).sum();
        await(MainScreenOrderTest::idle, () -> markers.call() == 2);
        // The crew added last, Борис, turns busy, and the next refresh should leave one marker.
        orders.crews.get(orders.crews.size() - 1).busy = true;
        await(MainScreenOrderTest::idle, () -> markers.call() == 1);
    }

    /**
     * J39 end, J27, J28: "done" after a paid trip loads the service again, so the main screen keeps
     * the saved card and prices a new route.
     */
    @Test
    public void afterAPaidTripTheMainScreenKeepsTheCardAndThePrice() throws Exception {
        signedIn();
        for (int group = 1; group <= 3; group++) orders.tariffs.put(group, new double[]{321, 0});
        String token = ru.zenrenix.taxophone.provider.auth.AuthManager.getInstance().getAuthToken();
        JsonObject card = new JsonObject();
        card.addProperty("id", "c1");
        card.addProperty("number", "4111111111111111");
        // The card list is keyed by the client's token, so the payment lookup made after sign-in
        // finds card c1.
        server.area(PaymentEndpoints.class).cards.put(token, new ArrayList<>(Arrays.asList(card)));
        TestSupport.newOrderSession(token);
        long id = TestSupport.createOrder();
        while (!"calc_completed".equals(orders.orders.get(id).state)) orders.advance(id);
        // The reset makes the launcher run rebuild order state from the stub, which now holds the
        // finished order.
        resetInstances(OrderManager.class, ru.zenrenix.taxophone.provider.crew.CrewGroupRepository.class);

        Intent finish = nextScreen(openMain());
        assertEquals(FinishOrderActivity.class.getName(), finish.getComponent().getClassName());
        Activity receipt = Robolectric.buildActivity(FinishOrderActivity.class, finish).setup().get();
        await(MainScreenOrderTest::idle, () -> receipt.findViewById(R.id.receipt_done_button) != null);
        receipt.findViewById(R.id.receipt_done_button).performClick();
        // The new route is stored after "done" and before the launcher runs again, so that run
        // prices it with the 321 tariff.
        setRoute(new double[]{56.0, 40.0}, new double[]{56.003, 40.001});
        Intent initial = shadowOf(receipt).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), initial.getComponent().getClassName());
        Intent main = nextScreen(Robolectric.buildActivity(InitialActivity.class, initial).setup().get());
        Activity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        String price = String.format(LocaleManager.getInstance().getCurrentLocale(), "%.2f ₽", 321.0);
        await(MainScreenOrderTest::idle, () -> price.equals(TestSupport.text(mainScreen, R.id.preliminary_cost_value_text_view)));
        assertEquals("c1", PaymentManager.getInstance().getCards().get(0).getId());
    }

    /** J38: a start with two active orders opens the orders list. */
    @Test
    public void twoActiveOrdersOpenTheOrdersList() throws Exception {
        signedIn();
        TestSupport.newOrderSession(ru.zenrenix.taxophone.provider.auth.AuthManager.getInstance().getAuthToken());
        TestSupport.createOrder();
        TestSupport.createOrder();
        // With the singletons reset, the start sees both active orders on the stub, and the main
        // screen forwards to the list instead of a single order.
        resetInstances(OrderManager.class, ru.zenrenix.taxophone.provider.crew.CrewGroupRepository.class);

        MainActivity main = openMain();
        assertEquals(OrdersActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }
}
