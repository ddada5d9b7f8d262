/*
 * Robolectric tests of paying for a trip on the finish-order screen and of adding and deleting a
 * card, all run against a stub server whose endpoint areas the tests seed and then inspect. setUp
 * points RxJava's computation scheduler at a TestScheduler, so timed polling moves only when await
 * advances it, and tearDown undoes this. The helpers build on each other: calculatedTrip yields a
 * trip the calculator has priced, cardTrip puts that trip on card c1 at the form stage, and
 * payByCard pays it. After that, the tests check the stub's recorded calculations and payments and
 * the receipt view. cardTrip must seed and select the card before it calls calculatedTrip.
 */
package ru.zenrenix.taxophone.paying;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.ReceiptView;
import ru.zenrenix.taxophone.view.view.SummaryView;
import ru.zenrenix.taxophone.view.view.state.PaymentViewState;
import stubserver.AccountEndpoints;
import stubserver.OrderEndpoints;
import stubserver.PaymentEndpoints;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.autoSelectCity;
import static ru.zenrenix.taxophone.TestSupport.clearCards;
import static ru.zenrenix.taxophone.TestSupport.createOrder;
import static ru.zenrenix.taxophone.TestSupport.newOrderSession;
import static ru.zenrenix.taxophone.TestSupport.text;

@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class)
public class PayingTest {
    /**
     * A fresh stub server for each test; area returns a typed group of its endpoints whose public
     * fields hold the server's state.
     */
    @Rule
    public final StubRule server = new StubRule();
    private OrderEndpoints orders;
    private PaymentEndpoints payments;
    /** Drives the 3-second status and payment polling. */
    private final TestScheduler polls = new TestScheduler();

    @Before
    public void setUp() {
        // Every later lookup of the computation scheduler returns polls, so interval-based polling
        // runs only when virtual time is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> polls);
        orders = server.area(OrderEndpoints.class);
        // With the largest possible step, calculatedTrip moves the order's state on itself by
        // calling advance.
        orders.stepMillis = Long.MAX_VALUE;
        payments = server.area(PaymentEndpoints.class);
        autoSelectCity();
        // Token "t1" is also the key under which cardTrip stores the stub's cards and under which
        // the referral test registers its client.
        newOrderSession("t1");
        // Empties the stored cards so that card rows and counts start from nothing.
        clearCards();
        // The card list brings the card payment settings (application mode).
        PaymentManager.getInstance().fetchCards().blockingGet();
    }

    @After
    public void tearDown() {
        // Removes the scheduler handler, so the next test's setUp installs its own TestScheduler.
        RxJavaPlugins.reset();
    }

    /** An order whose trip the server has calculated. */
    private long calculatedTrip() throws Exception {
        // The new order's id is the key into both orders.orders and payments.calculations.
        long id = createOrder();
        while (!"calc_completed".equals(orders.orders.get(id).state)) orders.advance(id);
        // The calculator is asked again only after the server reports calc_completed; the loop
        // above has no limit and would spin if that state never came.
        PaymentManager.getInstance().getCalculator().recalculate();
        await(() -> PaymentManager.getInstance().getCalculator().isCalculated());
        return id;
    }

    /** Lets polls, requests and main-thread work run until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Each round moves virtual time by three seconds, which is one polling period, and then
        // checks the condition again.
        TestSupport.await(() -> polls.advanceTimeBy(3, TimeUnit.SECONDS), condition);
    }

    private static View content(Activity activity) {
        // The finish screen shows one stage view at a time as the container's first child, so
        // tests tell the stage by that child's type.
        return ((ViewGroup) activity.findViewById(R.id.finish_order_content_container)).getChildAt(0);
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null until the fragment with that tag has been added, so await can poll for the
        // dialog to appear.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void enterCode(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(code);
        // Pressing the positive button submits the code typed into card_auth_code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** J39: a calculated trip is paid in cash for its cost, as the receipt shows; "done" starts the app over. */
    @Test
    public void tripPaidInCashShowsReceiptAndReturnsToMain() throws Exception {
        // No card has been selected, so the trip is paid in cash.
        long id = calculatedTrip();
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        await(() -> content(activity) instanceof ReceiptView);
        assertTrue(payments.calculations.get(id).get("paid").getAsBoolean());
        // A payment error would have shown this toast.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.activity_finish_order_payment_error)));
        double cost = orders.orders.get(id).cost;
        // The whole cost goes to the cash field, within half a kopeck.
        assertEquals(cost, payments.calculations.get(id).get("cash").getAsDouble(), 0.005);
        // The expected text uses the app's current locale, so the decimal separator follows it;
        // for example, a cost of 250.4 gives "250.40 ₽" where the separator is a dot.
        assertEquals(String.format(LocaleManager.getInstance().getCurrentLocale(), "%.2f ₽", cost), text(activity, R.id.receipt_price));

        activity.findViewById(R.id.receipt_done_button).performClick();
        // "Done" starts InitialActivity and finishes the finish screen.
        assertEquals(InitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * J39/J20: a lookup of the trip's card payment that fails once leaves the screen following the
     * order, so the closed trip reloads the client's info; the referral code is offered once.
     */
    @Test
    public void closedTripOffersReferralOnceAfterAFailedPaymentLookup() throws Exception {
        // A client under token t1 with a referral code, so the info that loadClientInfo fetches
        // includes the code.
        AccountEndpoints.Client client = new AccountEndpoints.Client();
        client.token = "t1";
        client.referralCode = "FRIEND7";
        server.area(AccountEndpoints.class).clients.put("+79000000007", client);
        ClientInfoRepository.getInstance().loadClientInfo().blockingGet();
        int[] lookups = {0};
        // The counter sits in an array so that the lambda can change it; only the first lookup
        // fails with code 1, and later ones answer with an empty object.
        server.route("/api/payment/order", r -> lookups[0]++ == 0 ? StubServer.fail(1, "unavailable") : StubServer.ok(new JsonObject()));
        calculatedTrip();
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        await(() -> content(activity) instanceof ReceiptView);

        // Changing the balance on the stub and waiting until the repository reports 99 shows that
        // client info was fetched again after the trip closed.
        client.balance = 99;
        await(() -> ClientInfoRepository.getInstance().getClientInfo().getBalance() == 99);
        // The short sleep lets background requests finish, and idling the main looper then runs
        // any work they posted, including activity starts.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        int referrals = 0;
        // Drains every intent the screen started; exactly one of them may open the referral
        // sharing screen.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (ReferralCodeSharingActivity.class.getName().equals(next.getComponent().getClassName())) referrals++;
        }
        assertEquals(1, referrals);
    }

    /** A calculated trip that the server keeps on the client's card c1 and asks to pay by the form. */
    private long cardTrip() throws Exception {
        JsonObject card = new JsonObject();
        card.addProperty("id", "c1");
        card.addProperty("number", "4111111111111111");
        // The cards list is keyed by the session token t1, so the app finds c1 among the client's
        // cards.
        payments.cards.put("t1", new ArrayList<>());
        payments.cards.get("t1").add(card);
        // Selecting c1 before the trip is calculated puts the calculation on card.
        PaymentManager.getInstance().getCalculator().selectCard("c1");
        long id = calculatedTrip();
        // Replaces the server's calculation with a bare "form" stage, and the recalculation picks
        // it up.
        JsonObject form = new JsonObject();
        form.addProperty("stage", "form");
        payments.calculations.put(id, form);
        PaymentManager.getInstance().getCalculator().recalculate();
        await(() -> "form".equals(PaymentManager.getInstance().getCalculator().getStage()));
        return id;
    }

    /**
     * Opens the finish screen of a card trip and pays the sum of the form (the price with
     * commission); tips, when given, go through the summary first.
     */
    private FinishOrderActivity payByCard(double price, String tips) throws Exception {
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class).setup().get();
        // Waits until the calculated price equals the price with commission; for example, a cost
        // of 500 must show 510 within half a kopeck.
        await(() -> content(activity) != null && Math.abs(PaymentManager.getInstance().getCalculatedPrice() - price * 1.02) < 0.005);
        ((EditText) activity.findViewById(R.id.order_form_tips)).setText(tips);
        activity.findViewById(R.id.order_form_pay_button).performClick();
        // Without tips, the pay button pays straight away; with tips, a summary view comes first
        // and needs its own pay click.
        if (!tips.isEmpty()) {
            await(() -> content(activity) instanceof SummaryView);
            activity.findViewById(R.id.summary_pay_button).performClick();
        }
        await(() -> !payments.payments.isEmpty());
        // The first recorded payment must be for the form sum, not the bare cost.
        assertEquals(price * 1.02, payments.payments.values().iterator().next().amount, 0.005);
        return activity;
    }

    /**
     * J39/J36: a card payment the bank authorises by the held amount, for the price with
     * commission; the tips go apart, and the receipt shows the sum paid by card.
     */
    @Test
    public void cardPaymentIsAuthorisedByTheHeldAmount() throws Exception {
        long id = cardTrip();
        FinishOrderActivity activity = payByCard(orders.orders.get(id).cost, "10");
        // The payment is set for authorisation by amount, so a code dialog opens on the finish
        // screen.
        await(() -> dialog(activity, "CARD_AUTH_DIALOG_TAG") != null);
        PaymentEndpoints.Payment payment = payments.payments.values().iterator().next();

        // The code is the stub's held amount written with two decimals in Locale.US, so it has a
        // dot separator whatever the app's locale.
        enterCode(dialog(activity, "CARD_AUTH_DIALOG_TAG"), String.format(Locale.US, "%.2f", payment.held));
        await(() -> content(activity) instanceof ReceiptView);
        assertEquals("authorized", payment.status);
        JsonObject paid = payments.calculations.get(id);
        assertTrue(paid.get("paid").getAsBoolean());
        // The whole cost by card, the tips apart
        assertEquals(payment.amount, paid.get("card").getAsDouble(), 0.005);
        assertEquals(10, paid.get("tip").getAsDouble(), 0.005);
        assertEquals(String.format(LocaleManager.getInstance().getCurrentLocale(), "%.2f ₽", payment.amount),
                text(activity, R.id.receipt_price));
    }

    /** J39: "web_form" opens the bank's page; once it has loaded, leaving it (result for 525) confirms and pays. */
    @Test
    public void bankPageAuthorisationIsConfirmedOnReturn() throws Exception {
        // This auth type makes the stub send the payment to the bank page instead of asking for a
        // code.
        payments.authType = "web_form";
        long id = cardTrip();
        FinishOrderActivity activity = payByCard(orders.orders.get(id).cost, "");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Taking the started intent here consumes it, and the same intent is handed back to
        // receiveResult later so the result matches that request.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PaymentAuthActivity.class.getName(), started.getComponent().getClassName());

        // The bank's page (the WebView loads nothing under Robolectric)
        String page = PaymentManager.getInstance().getTariffCode();
        // The address comes from getTariffCode, and the stub answers it with HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        PaymentAuthActivity auth = Robolectric.buildActivity(PaymentAuthActivity.class, started).setup().get();
        // The page must count as loaded before the back press for leaving to return RESULT_OK.
        auth.onPageLoaded();
        auth.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        // Delivering the result to the finish screen makes it confirm the payment and move on to
        // the receipt.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        await(() -> content(activity) instanceof ReceiptView);
        assertTrue(payments.calculations.get(id).get("paid").getAsBoolean());
    }

    /** J29: a card added in the app with the SMS code is listed with the payment methods and deleted there. */
    @Test
    public void cardAddedWithSmsCodeIsListedAndDeleted() throws Exception {
        AddCardActivity activity = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // Runs work posted to the main thread during setup before the form fields are filled.
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(R.id.card_form_number)).setText("4111111111111111");
        ((TextView) activity.findViewById(R.id.card_form_expiry)).setText("12/30");
        ((TextView) activity.findViewById(R.id.card_form_cvc)).setText("123");
        ((TextView) activity.findViewById(R.id.card_form_holder)).setText("IVAN PETROV");
        activity.findViewById(R.id.add_card_button).performClick();
        await(() -> dialog(activity, "CARD_AUTH_DIALOG_TAG") != null);
        // The stub keeps the last SMS code it issued, and entering it confirms the card.
        enterCode(dialog(activity, "CARD_AUTH_DIALOG_TAG"), payments.lastSmsCode);
        await(activity::isFinishing);
        // On confirmation, the card screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A bare host activity for the payment options list, with a listener that does nothing, in
        // the finish-order state.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PaymentOptionsListView list = new PaymentOptionsListView(host);
        list.setViewState(PaymentViewState.FINISH_ORDER_SCREEN);
        list.setListener(new PaymentOptionsListView.PaymentOptionsListener() {
            public void onOptionsUpdated() { }
            public void onFinishOrderOptionSelected() { }
            public void onAddCardConfirmed() { }
        });
        host.setContentView(list);
        ShadowLooper.idleMainLooper();
        // The new card is found by its title text, "•••• 1111".
        View row = cardRow(list, "•••• 1111");
        row.findViewById(R.id.item_payment_card_remove).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("CARD_DELETE_DIALOG_TAG")).getDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The view hears the result: the "updating" row gives way to the cards left.
        await(() -> payments.cards.get("t1").isEmpty() && cardRow(list, "•••• 1111") == null
                && cardRow(list, host.getString(R.string.select_payment_options_updating_cards)) == null);
        assertEquals(0, PaymentManager.getInstance().getCardCount());
    }

    /**
     * Returns the first direct child of the list layout whose title text equals the given string
     * exactly, or null when no child matches or when a child has no title view.
     */
    private static View cardRow(View list, String title) {
        ViewGroup rows = list.findViewById(R.id.payment_options_list_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.item_payment_options_title);
            if (t != null && title.equals(t.getText().toString())) return rows.getChildAt(i);
        }
        return null;
    }
}
