/*
 * Tests the order screen's panel views inside a bare FragmentActivity: the preliminary cost panel,
 * the address search entrance field, the car-class swipe carousel and the payment options list.
 * setUp saves settings with cashless enabled, starts order session "t1" and clears cards, so each
 * test starts with an empty route and no saved cards. The views read route and payment state from
 * the OrderManager and PaymentManager singletons. Each view is set as content and the main looper
 * idled before any interaction, so attach-time work has already run.
 */
package ru.zenrenix.taxophone.view.view;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.geocoding.model.Address.AddressType;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;
import ru.zenrenix.taxophone.view.view.state.PaymentViewState;
import stubserver.PaymentEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.clearCards;
import static ru.zenrenix.taxophone.TestSupport.newOrderSession;
import static ru.zenrenix.taxophone.TestSupport.settings;
import static ru.zenrenix.taxophone.view.view.model.AddressType.DEPARTURE_ENTRANCE_IN_FOCUS;

@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class)
public class PanelViewsTest {
    @Rule
    public final StubRule server = new StubRule();
    /**
     * A plain FragmentActivity hosts the views, so they are tested without the app's screens.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() {
        settings("{\"cashless_enabled\":true,\"auto_accept\":false}");
        newOrderSession("t1");
        clearCards();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Wraps a geocoding HOUSE address in Moscow, with the given title and coordinates, into a
     * route point tagged "search". An empty title gives a point without address text.
     */
    private static Address point(String title, double lat, double lon) {
        return new Address(new ru.zenrenix.taxophone.provider.geocoding.model.Address(AddressType.HOUSE,
                title, null, null, null, "Москва", lat, lon, null), "search");
    }

    /**
     * Writes the points to session positions 0, 1, 2 and so on in order, attaches a new cost view,
     * idles, then calls refresh so the view works from the current route.
     */
    private MenuPreliminaryCostView showCost(Address... route) {
        OrderSession session = OrderManager.getInstance().getSession();
        for (int i = 0; i < route.length; i++) session.setRoutePoint(i, route[i]);
        MenuPreliminaryCostView view = new MenuPreliminaryCostView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.refresh();
        return view;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The panel shows the server's estimate for the session's route as an approximate cost. */
    @Test
    public void costViewShowsEstimateOfRoute() throws Exception {
        PaymentManager.getInstance().fetchCards().blockingGet();
        Address departure = point("Тверская, 1", 55.7520, 37.6175);
        Address arrival = point("Якиманка, 20", 55.7300, 37.6000);
        OrderManager.getInstance().getSession().setRoutePoint(0, departure);
        OrderManager.getInstance().getSession().setRoutePoint(1, arrival);
        // The expected figure is requested from the stub for the same route, so the test matches
        // whatever the stub computes instead of a fixed number.
        double cost = OrderManager.getInstance().buildEstimateRequest().blockingGet().getCoefficient();

        MenuPreliminaryCostView view = showCost(departure, arrival);
        // The estimate arrives asynchronously, and the value view is shown only once it has.
        await(() -> view.findViewById(R.id.preliminary_cost_value_text_view).getVisibility() == View.VISIBLE);

        // Two decimals and the rouble sign in the current locale: a cost of 412.5 reads "412.50 ₽"
        // with a dot separator or "412,50 ₽" with a comma.
        assertEquals(String.format(LocaleManager.getInstance().getCurrentLocale(), "%.2f ₽", cost),
                text(view, R.id.preliminary_cost_value_text_view));
        // The approximately-equal sign marks the figure as an estimate.
        assertEquals("\u2248", text(view, R.id.preliminary_cost_final_status));
        assertEquals(activity.getString(R.string.preliminary_cost_view_pre_cost), text(view, R.id.preliminary_cost_label));
    }

    /** A route point without address text blocks the price: a stop, or the departure first. */
    @Test
    public void unresolvedPointsBlockTheCost() throws Exception {
        String need = activity.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
        // The middle point has an empty title, so a stop lacks its address.
        MenuPreliminaryCostView view = showCost(point("Тверская, 1", 55.7520, 37.6175),
                point("", 55.7400, 37.6100), point("Якиманка, 20", 55.7300, 37.6000));
        await(() -> text(view, R.id.preliminary_cost_label_text_view).startsWith(need));
        // The label is the "need address" prefix followed by the stops suffix.
        assertEquals(need + activity.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops),
                text(view, R.id.preliminary_cost_label_text_view));
        // The value stays hidden while a point is unresolved.
        assertEquals(View.GONE, view.findViewById(R.id.preliminary_cost_value_text_view).getVisibility());

        // Now the departure is empty too. The label must name the departure, not the stop, so the
        // departure is reported first.
        OrderManager.getInstance().getSession().setRoutePoint(0, point("", 55.7520, 37.6175));
        view.refresh();
        await(() -> text(view, R.id.preliminary_cost_label_text_view).startsWith(need));
        assertEquals(need + activity.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure),
                text(view, R.id.preliminary_cost_label_text_view));
    }

    /** With the entrance on and required, "done" in the filled entrance submits the departure. */
    @Test
    public void filledEntranceSubmitsDeparture() {
        settings("{\"call_allowed\":true,\"sms_allowed\":true}");
        // A departure is set so there is a route point whose entrance can be stored.
        OrderManager.getInstance().updateDepartureAddress(point("Тверская, 1", 55.7520, 37.6175));
        List<Object> submitted = new ArrayList<>();
        AddressSearchView search = new AddressSearchView(activity);
        search.setSelectionType(DEPARTURE_ENTRANCE_IN_FOCUS);
        search.setListener(new AddressSearchView.Listener() {
            // Records each type the view reports; onSubmit is not counted.
            public void onSearchTypeChanged(ru.zenrenix.taxophone.view.view.model.AddressType type) { submitted.add(type); }
            public void onSubmit() { }
        });
        activity.setContentView(search);
        shadowOf(Looper.getMainLooper()).idle();

        EditText entrance = search.findViewById(R.id.edit_address_entrance_input);
        // "Done" on an empty entrance must not submit anything.
        entrance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submitted.isEmpty());
        entrance.setText("2");
        entrance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // After "2" is typed, "done" must report the entrance-focus type exactly once and store
        // "2" as the departure entrance.
        assertEquals(Collections.singletonList(DEPARTURE_ENTRANCE_IN_FOCUS), submitted);
        assertEquals("2", OrderManager.getInstance().getDepartureRoutePoint().getEntrance());
    }

    /**
     * A synthetic swipe at y=20: down, a move to the midpoint, then up, 10 ms apart. With fromX
     * greater than toX, it is a leftward swipe. For example, 300 to 100 covers 200 px in 20 ms.
     */
    private static void fling(View view, long time, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 20, 0));
    }

    /**
     * The car-class carousel takes a selection set after a positioned list; two quick flings
     * stop at the last item, one back goes to the one before it, and a touch where a swipe ended is
     * no tap until the finger lifts.
     */
    @Test
    public void carouselFlingsAndTaps() {
        // Three items whose ids are 1, 2 and 3.
        List<HorizontalSwipeStackView.Identifiable> items = Arrays.asList(() -> 1, () -> 2, () -> 3);
        HorizontalSwipeStackView<HorizontalSwipeStackView.Identifiable> stack = new HorizontalSwipeStackView<>(activity);
        activity.setContentView(stack);
        stack.setItemLayoutResource(R.layout.list_item_car_class);
        stack.setAdapter((view, item) -> ((TextView) view.findViewById(R.id.car_class_name)).setText("" + item.getId()));
        List<Integer> clicks = new ArrayList<>();
        stack.setClickListener(item -> clicks.add(item.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is set at position 0 first, and the selection after it, which is the order the
        // carousel must accept.
        stack.setItems(items, 0);
        stack.setSelectedItem(items.get(1));

        // Starting from item 2, the first left fling goes to 3, and the second cannot pass the
        // last item, so 3 stays selected.
        fling(stack, 0, 300, 100);
        fling(stack, 100, 300, 100);
        // Advances one second of looper time so the fling animations settle before the selection
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, stack.getSelectedItem().getId());
        // A right fling from 3 goes back to 2. The selected container must then show "2".
        fling(stack, 1000, 100, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, stack.getSelectedItem().getId());
        assertEquals("2", text(stack.findViewById(R.id.selected_item_container), R.id.car_class_name));

        // The down comes at x=300, where the last swipe ended, and must not count as a tap yet.
        stack.dispatchTouchEvent(MotionEvent.obtain(2000, 2000, MotionEvent.ACTION_DOWN, 300, 20, 0));
        assertTrue(clicks.isEmpty());
        // The up lands 2 px from the down, still a tap, and reports the selected item 2.
        stack.dispatchTouchEvent(MotionEvent.obtain(2000, 2050, MotionEvent.ACTION_UP, 302, 20, 0));
        assertEquals(Collections.singletonList(2), clicks);
    }

    /** The list shows cash and the saved cards; tapping a card selects it for the order. */
    @Test
    public void paymentListSelectsSavedCard() throws Exception {
        // A card saved earlier: added and confirmed through the stub's SMS flow.
        CardData pending = (CardData) PaymentManager.getInstance()
                .addCard(new CardData("4111111111111111", "12/30", "123", "IVAN")).blockingGet();
        // Confirms with the SMS code the stub recorded for this card, so the card becomes saved.
        PaymentManager.getInstance().confirmCard(pending, server.area(PaymentEndpoints.class).lastSmsCode).blockingGet();
        // setUp cleared all cards, so the first card fetched is the one just saved.
        Card card = PaymentManager.getInstance().fetchCards().blockingGet().get(0);

        // A one-element array lets the anonymous listener increment the count.
        int[] updates = {0};
        PaymentOptionsListView list = new PaymentOptionsListView(activity);
        list.setViewState(PaymentViewState.MAIN_SCREEN);
        list.setListener(new PaymentOptionsListView.PaymentOptionsListener() {
            public void onOptionsUpdated() { updates[0]++; }
            public void onFinishOrderOptionSelected() { }
            public void onAddCardConfirmed() { }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup rows = list.findViewById(R.id.payment_options_list_layout);
        List<String> titles = new ArrayList<>();
        PaymentOptionView cardRow = null;
        // Collects each row's title and keeps the row whose title matches the saved card.
        for (int i = 0; i < rows.getChildCount(); i++) {
            String title = text(rows.getChildAt(i), R.id.item_payment_options_title);
            titles.add(title);
            if (title.equals(card.getTitle())) cardRow = (PaymentOptionView) rows.getChildAt(i);
        }
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.select_payment_options_cash)));
        assertTrue(titles.toString(), cardRow != null);
        // The card is not selected before the tap, so the selection below comes from the tap.
        assertFalse(PaymentManager.getInstance().getCalculator().isCardSelected(card.getId()));

        cardRow.findViewById(R.id.item_payment_options_view).performClick();
        assertTrue(PaymentManager.getInstance().getCalculator().isCardSelected(card.getId()));
        // The tap must trigger exactly one options update.
        assertEquals(1, updates[0]);
    }
}
