/*
 * Tests the crew search and order status screens against the stub server's order endpoints, with
 * status polling run on a TestScheduler. Each test creates orders on the stub, opens
 * SelectCrewActivity, moves an order with advance or abort, and waits until the status view shows
 * the expected state. The await helper advances the polling clock by one three-second poll if
 * asked and runs the main looper, and repeats until its condition holds. The tests cover the state
 * mapping, cancelling, the no-free-crew notice, a payment type changed by the server,
 * accelerations and the list of active orders.
 */
package ru.zenrenix.taxophone.crew;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.cost.CostRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;
import ru.zenrenix.taxophone.view.view.state.SelectCrewViewState;
import stubserver.OrderEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.autoSelectCity;
import static ru.zenrenix.taxophone.TestSupport.createOrder;
import static ru.zenrenix.taxophone.TestSupport.newOrderSession;

/**
 * Runs the real TaxophoneApplication, so the activities start with the app's own setup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class)
public class SelectCrewTest {
    @Rule
    public final StubRule server = new StubRule();
    /**
     * The order area of the stub; tests change its orders and crews directly.
     */
    private OrderEndpoints stub;
    /** Drives the 3-second status polling. */
    private final TestScheduler polls = new TestScheduler();

    @Before
    public void setUp() {
        // Every computation scheduler becomes the test scheduler, so polling runs only when the
        // test advances time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> polls);
        stub = server.area(OrderEndpoints.class);
        // With the step set to the largest long, timed steps never come within a test; states move
        // only through the advance and abort calls.
        stub.stepMillis = Long.MAX_VALUE;
        // Starts every test with a signed-in session under token-1.
        newOrderSession("token-1");
    }

    @After
    public void tearDown() {
        // Removes the scheduler override, so it cannot carry into other tests.
        RxJavaPlugins.reset();
    }

    private static SelectCrewActivity openCrewScreen() {
        // setup runs the activity through creation and resume, so its status view exists and
        // polling has started.
        return Robolectric.buildActivity(SelectCrewActivity.class).setup().get();
    }

    private static SelectCrewStatusView statusView(Activity activity) {
        // The status view is the first child of its container.
        return (SelectCrewStatusView) ((ViewGroup) activity.findViewById(R.id.select_crew_status_container)).getChildAt(0);
    }

    /** Lets requests and main-thread work run (polling status if asked) until the condition holds. */
    private void await(boolean poll, Callable<Boolean> condition) throws Exception {
        // The first lambda is one round of work; TestSupport.await repeats it until the condition
        // holds.
        TestSupport.await(() -> {
            // One three-second advance lets one status poll run.
            if (poll) polls.advanceTimeBy(3, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }, condition);
    }

    private void awaitState(SelectCrewActivity activity, SelectCrewViewState state) throws Exception {
        // Waiting for a state change needs polling, since the status reaches the screen only
        // through a poll.
        await(true, () -> statusView(activity).getCurrentViewState() == state);
    }

    @Test
    public void createdOrderShowsCrewThenArrival() throws Exception {
        long id = createOrder();
        SelectCrewActivity activity = openCrewScreen();
        // A created order starts in NEW.
        awaitState(activity, SelectCrewViewState.NEW);

        // The first advance assigns a crew, whose car number is shown; the second marks it
        // arrived.
        stub.advance(id);
        awaitState(activity, SelectCrewViewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        assertEquals("А123ВС 77", ((TextView) activity.findViewById(R.id.driving_status_car_number_text_view)).getText().toString());

        stub.advance(id);
        awaitState(activity, SelectCrewViewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
        View coming = activity.findViewById(R.id.client_is_coming_button);
        assertEquals(View.VISIBLE, coming.getVisibility());
        coming.performClick();
        // No polling is needed here: the click's own request hides the button.
        await(false, () -> coming.getVisibility() == View.GONE);
        assertTrue(stub.orders.get(id).clientComing);
    }

    @Test
    public void serverStatesMapToViewStates() throws Exception {
        long id = createOrder();
        SelectCrewActivity activity = openCrewScreen();
        stub.advance(id);
        stub.advance(id);
        stub.advance(id);
        // Three advances take the order to a crew on the way, and a fourth to a finished
        // calculation, which opens the finish screen.
        awaitState(activity, SelectCrewViewState.CREW_IS_ON_THE_WAY);
        stub.advance(id);
        awaitState(activity, SelectCrewViewState.ORDER_CALCULATION_COMPLETED);
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An order the server aborts shows its reason; closing the message leaves the screen.
        long second = createOrder();
        SelectCrewActivity next = openCrewScreen();
        // The abort's reason appears as the message of the dialog that follows.
        stub.abort(second, "Нет свободных машин");
        awaitState(next, SelectCrewViewState.ORDER_ABORTED);
        await(false, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Нет свободных машин", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Closing the message finishes the screen and clears the current order.
        await(false, next::isFinishing);
        assertFalse(OrderManager.getInstance().hasOrder());
    }

    @Test
    public void noFreeCrewIsShownAndAnnouncedOnce() throws Exception {
        long id = createOrder();
        SelectCrewActivity activity = openCrewScreen();
        SelectCrewStatusView view = statusView(activity);
        // A one-element array lets the lambda below count calls to onAutoSearchTimeout; every
        // listener call returns null.
        int[] timeouts = {0};
        view.setListener((SelectCrewStatusView.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SelectCrewStatusView.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAutoSearchTimeout")) timeouts[0]++;
                    return null;
                }));

        // The existing order's check finds every crew busy: the screen says so.
        for (OrderEndpoints.Crew crew : stub.crews) crew.busy = true;
        // Forces the check for the existing order and redraws, instead of waiting for a poll to
        // reach this state.
        view.setCurrentViewState(SelectCrewViewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
        view.updateView();
        View unavailable = activity.findViewById(R.id.unavailable_status_view_group);
        // The wait ends only when the notice is shown and the timeout has been announced exactly
        // once.
        await(false, () -> unavailable.getVisibility() == View.VISIBLE && timeouts[0] == 1);

        // Later polls that repeat the driver's refusal announce it no more.
        stub.orders.get(id).state = "driver_refused";
        // Because of the && the counter grows only on rounds where the refusal is already seen, so
        // the wait lasts at least three such polls.
        int[] polled = {0};
        await(true, () -> "driver_refused".equals(OrderManager.getInstance().getCurrentOrder().getState()) && ++polled[0] > 2);
        // Three more seconds of main-thread time let any delayed announcement run before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, timeouts[0]);
    }

    @Test
    public void cancelReturnsAndAFailedCancelStays() throws Exception {
        long id = createOrder();
        SelectCrewActivity activity = openCrewScreen();
        // Cancelling from the status screen closes it and marks the stub order as aborted.
        activity.findViewById(R.id.cancel_order_text_view).performClick();
        await(false, activity::isFinishing);
        assertEquals("aborted", stub.orders.get(id).state);
        // The cancelled order is no longer current: the drawer's items open again.
        assertFalse(OrderManager.getInstance().hasOrder());

        // The search view's cancel, once confirmed, leaves the order the same way.
        long searched = createOrder();
        SelectCrewActivity searching = openCrewScreen();
        awaitState(searching, SelectCrewViewState.NEW);
        // The search view's cancel first asks for confirmation; only the positive button cancels.
        searching.findViewById(R.id.auto_search_cancel_button).performClick();
        await(false, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(false, searching::isFinishing);
        assertEquals("aborted", stub.orders.get(searched).state);
        // Both the current order and the list of orders are now empty.
        assertFalse(OrderManager.getInstance().hasOrder() || OrderManager.getInstance().hasOrders());

        // The server refuses to cancel an order that is over: the screen stays and says so.
        long done = createOrder();
        // Five advances take the order past the finished calculation, so the server refuses the
        // cancel.
        for (int i = 0; i < 5; i++) stub.advance(done);
        SelectCrewActivity other = openCrewScreen();
        other.findViewById(R.id.cancel_order_text_view).performClick();
        // The confirm dialog from before is still the latest one until a new dialog opens.
        await(false, () -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals(activity.getString(R.string.dialog_about_unable_to_cancel_order_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(other.isFinishing());
    }

    @Test
    public void aPayTypeChangedByTheServerAsksOnceToConfirmTheHold() throws Exception {
        // The client chose a card, but the stub order says cash, so the screen asks to confirm the
        // hold.
        PaymentManager.getInstance().getCalculator().selectCard("card-1");
        stub.orders.get(createOrder()).paymentType = "cash";
        SelectCrewActivity activity = openCrewScreen();
        awaitState(activity, SelectCrewViewState.NEW);
        await(false, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.select_crew_status_view_hold_confirm_wait),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The original pay type stays card.
        assertEquals("card", PaymentManager.getInstance().getCalculator().getOriginalPayType());

        dialog.dismiss();
        // Two more polls and an idle main looper must not open a second dialog, so the latest
        // dialog is still the first one.
        polls.advanceTimeBy(6, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aChosenAccelerationIsSentForTheOrder() throws Exception {
        // A chosen city and fetched cost settings give the screen its list of accelerations.
        autoSelectCity();
        CostRepository.getInstance().fetchSettings().blockingAwait();
        long id = createOrder();
        double cost = stub.orders.get(id).cost;
        SelectCrewActivity activity = openCrewScreen();
        awaitState(activity, SelectCrewViewState.NEW);

        activity.findViewById(R.id.acceleration_button).performClick();
        RecyclerView list = activity.findViewById(R.id.accelerations_recycler);
        await(false, () -> list.findViewHolderForAdapterPosition(1) != null);
        // The item at position 1 is the acceleration with id 2, so the stub records [2] and its
        // price.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(false, () -> Collections.singletonList(2L).equals(stub.orders.get(id).accelerations));
        // "Ускорить подачу" costs 50.
        assertEquals(cost + 50, stub.orders.get(id).cost, 0.001);

        // Pressing accelerate hides the list again.
        activity.findViewById(R.id.accelerate_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.select_crew_accelerations_container).getVisibility());
    }

    @Test
    public void twoActiveOrdersAreListedAndOneOpens() throws Exception {
        createOrder();
        long second = createOrder();
        OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.orders_list);
        // Both created orders are active, so the list holds two rows.
        await(false, () -> list.getAdapter().getCount() == 2);

        // Position 1 is the second order created; choosing it makes it current and opens its
        // status screen.
        list.performItemClick(null, 1, 1);
        assertEquals(second, OrderManager.getInstance().getCurrentOrder().getId());
        assertEquals(SelectCrewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
