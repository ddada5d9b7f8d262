/*
 * Tests the PaymentManager singleton directly against the stub server's payment endpoints. They
 * cover adding a card with an SMS code or through the bank page, deleting a card, the calculator's
 * pay-type changes, authorising a payment by the held amount, and formatting prices from server
 * settings. setUp stores token t1 and clears the cards, so each test starts with no saved cards.
 */
package ru.zenrenix.taxophone.payment;

import com.google.gson.JsonObject;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.payment.model.Payment;
import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;
import stubserver.PaymentEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.clearCards;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    @Rule
    public final StubRule server = new StubRule();
    private PaymentEndpoints payments;
    private PaymentManager crew;

    @Before
    public void setUp() {
        payments = server.area(PaymentEndpoints.class);
        // The token is the key under which payments.cards holds this client's cards.
        AuthPrefs.setAuthToken("t1");
        clearCards();
        crew = PaymentManager.getInstance();
    }

    @Test
    public void cardIsAddedWithSmsCodeAndDeleted() throws Exception {
        // addCard returns either pending CardData or a finished Card; a new card comes back
        // pending.
        CardData pending = (CardData) crew.addCard(new CardData("4111111111111111", "12/30", "123", "IVAN")).blockingGet();
        assertTrue(pending.needsSmsConfirmation());

        // A wrong code is refused and nothing is stored
        crew.confirmCard(pending, "wrong").test().await().assertError(IOException.class);
        assertEquals(0, crew.getCardCount());

        Card card = crew.confirmCard(pending, payments.lastSmsCode).blockingGet();
        assertTrue(card.isVisa());
        assertEquals(card.getId(), crew.getCards().get(0).getId());
        // The same card again needs no confirmation
        assertTrue(crew.addCard(new CardData("4111111111111111", "12/30", "123", "IVAN")).blockingGet() instanceof Card);

        crew.deleteCard(card);
        // Deletion is reported on the send subject; the test waits up to five seconds for its
        // first value.
        assertTrue(crew.getSendSubject().timeout(5, TimeUnit.SECONDS).blockingFirst());
        assertEquals(0, crew.getCardCount());
        assertTrue(crew.fetchCards().blockingGet().isEmpty());
    }

    @Test
    public void cardBoundOnTheBankPageIsPickedUpByPolling() throws Exception {
        // Empty card data is answered with a bank page to fill in instead of an SMS code.
        CardData page = (CardData) crew.addCard(new CardData("", "", "", "")).blockingGet();
        assertTrue(page.needsWebConfirmation());

        crew.startCalculation();
        // The observer is attached before the form is posted, so it sees the calculation update
        // that follows.
        TestObserver<Boolean> update = crew.getCalculationSubject().test();
        HttpURLConnection form = (HttpURLConnection) new URL(page.getAddress()).openConnection();
        form.setDoOutput(true);
        // The card fields are posted to the page's address as form data in UTF-8.
        form.getOutputStream().write("number=5500000000000004&expiry=12/30&cvc=123&holder=IVAN".getBytes("UTF-8"));
        assertEquals(200, form.getResponseCode());

        update.awaitDone(10, TimeUnit.SECONDS).assertValue(true);
        assertTrue(crew.getCards().get(0).isMasterCard());
    }

    @Test
    public void paymentTypeChangedByTheServerCanBeUndone() {
        OrderPayment payment = crew.getCalculator();
        payment.selectCard("c1");
        // The card is not among the saved ones
        assertFalse(payment.isPaymentTypeValid());

        // The server switching the payment to cash sets the changed flag; clearing that flag and
        // restoring the original type brings c1 back.
        payment.updatePayment("cash", null);
        assertTrue(payment.isPayTypeChanged() && payment.isCashPayment());
        payment.clearPayTypeChange();
        payment.setPayType(payment.getOriginalPayType());
        assertTrue(payment.isCardSelected("c1"));
        assertFalse(payment.isPayTypeChanged());
    }

    @Test
    public void cardPaymentIsAuthorisedByTheHeldAmount() {
        JsonObject card = new JsonObject();
        card.addProperty("id", "c1");
        card.addProperty("number", "5500000000000004");
        payments.cards.put("t1", new ArrayList<>());
        payments.cards.get("t1").add(card);

        // With c1 seeded on the stub, a payment of 300 needs authorisation by amount.
        Payment payment = crew.requestPayment("c1", 300).blockingFirst();
        assertTrue(payment.isAuthRequired());
        assertEquals("amount", payment.getAuthType());

        // The stub's held amount, written with two decimals and a dot separator, serves as the
        // confirmation code.
        String held = String.format(Locale.US, "%.2f", payments.payments.get(payment.getId()).held);
        assertTrue(crew.authorizePayment(payment.getId(), held).blockingGet().isAuthorized());
        assertTrue(crew.fetchPaymentStatus(payment.getId()).blockingFirst().isAuthorized());

        // Another sum is another payment; a wrong held amount fails it
        Payment second = crew.requestPayment("c1", 500).blockingFirst();
        // A new sum creates a new payment, and "0.00" does not match its held amount, so that
        // payment fails.
        assertTrue(crew.authorizePayment(second.getId(), "0.00").blockingGet().isFailed());
    }

    @Test
    public void pricesAreFormattedWithTheServerPattern() {
        // The currency pattern comes with the card settings, which fetchCards loads.
        payments.settings.addProperty("currency_format", "%.0f ₽");
        crew.fetchCards().blockingGet();

        crew.getCalculator().setCost(250.4);
        // With the "%.0f ₽" pattern, a cost of 250.4 rounds to "250 ₽", and a minimal cost of 99.6
        // rounds to "from 100 ₽".
        assertEquals("250 ₽", crew.formatCurrentPrice());
        assertEquals("from 100 ₽", crew.formatMinimalCost(99.6, RuntimeEnvironment.application));
    }
}
