/*
 * A lazily created singleton that fronts the payment layer. Most methods pass straight through to
 * static settings and storage classes, to the OrderPayment singleton, or to the remote API
 * classes. Network calls are wrapped in RxJava types, so nothing runs until a caller subscribes.
 * Card operations keep CardStorage in step with the server: cards are saved or removed only after
 * a usable answer. deleteCard and startCalculation are different: they subscribe at once and
 * publish their outcome through subjects that callers fetch afterwards. The sending and
 * calculating flags report whether those two are still in flight.
 */
package ru.zenrenix.taxophone.provider.payment;

import android.content.Context;

import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.data.PaymentStage;
import ru.zenrenix.taxophone.provider.payment.data.local.PaymentSettings;
import ru.zenrenix.taxophone.provider.payment.data.local.PaymentPreferences;
import ru.zenrenix.taxophone.provider.payment.data.local.CardStorage;
import ru.zenrenix.taxophone.provider.payment.data.local.TariffSettings;
import ru.zenrenix.taxophone.provider.payment.data.remote.CardRemoteApi;
import ru.zenrenix.taxophone.provider.payment.data.remote.AgreementRemoteApi;
import ru.zenrenix.taxophone.provider.payment.data.remote.PaymentRemoteApi;
import ru.zenrenix.taxophone.provider.payment.data.remote.DistributionApi;
import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.payment.model.Payment;
import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;
import ru.zenrenix.taxophone.provider.payment.model.CardAddResult;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;

/**
 * Process-wide entry point for crew, tariff and order actions. Most calls delegate to OrderPayment,
 * TariffSettings, PaymentSettings, CardStorage or PaymentPreferences. Only the selected addresses, the
 * tariff code and the calculating/sending flags live in this object.
 */
@SuppressWarnings({"unused", "WeakerAccess", "Convert2MethodRef"})
public class PaymentManager {
    // Created on the first getInstance call and reset to null by releaseInstance.
    private static PaymentManager instance;

    // Replaced on every startCalculation call, and null before the first one.
    private PublishSubject<Boolean> calculationSubject;
    // Replaced on every deleteCard call, and null before the first one.
    private Subject<Boolean> sendSubject;

    private String pickupAddress;
    private String destinationAddress;
    private String tariffCode;

    // Set true by startCalculation. It is set false on the io thread once pollCards returns a
    // pair, even if that pair then fails the null check.
    private boolean calculating;
    // Set true by deleteCard. It is set false on the io thread once the server answer reaches the
    // map step, before that answer is checked.
    private boolean sending;

    // The outer null check skips the lock once the instance exists. The inner check stops two
    // threads that both saw null from each creating an instance.
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    // Calls stop only while OrderPayment reports it is running.
    private void stopCalculation() {
        if (OrderPayment.getInstance().isRunning()) {
            OrderPayment.getInstance().stop();
        }
    }

    private void disableCalculation() {
        OrderPayment.getInstance().setEnabled(false);
    }

    // Stops OrderPayment whenever cashless payment is enabled, whether or not it is running.
    private void cancelIfActive() {
        if (isCashlessEnabled()) {
            OrderPayment.getInstance().stop();
        }
    }

    public Double getCalculatedPrice() {
        return OrderPayment.getInstance().getPrice();
    }

    public boolean isOrderingAvailable() {
        return PaymentStage.isPaid();
    }

    public boolean isPaymentForm() {
        return PaymentStage.isForm();
    }

    // Needs both the calculated payment stage and a current order in the "calc_completed" state.
    // With no current order it returns false.
    public boolean isCalcCompleted() {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        return PaymentStage.isCalculated() && order != null && "calc_completed".equals(order.getState());
    }

    public boolean isPaymentProcessing() {
        return PaymentStage.isProcessing();
    }

    public boolean isOrderPending() {
        return PaymentStage.isPending();
    }

    public boolean isAutoCrewSearchEnabled() {
        // When a tariff is required, the check uses tariff availability; otherwise it uses payment
        // permission. TariffSettings.isPaymentAllowed must hold in both cases, so in the second
        // case the same check runs twice.
        boolean condition = PaymentSettings.isTariffRequired() ? isTariffAvailable() : isPaymentAllowed();
        return condition && TariffSettings.isPaymentAllowed();
    }

    // All three must hold: a tariff is required, payment is allowed, and OrderPayment is not
    // blocking the search.
    public boolean isCrewSearchAllowed() {
        return PaymentSettings.isTariffRequired() && isPaymentAllowed() && !OrderPayment.getInstance().isSearchBlocked();
    }

    // Always false when cashless is off. When it is on, this stays true until OrderPayment reports
    // completion.
    public boolean isWaitingForCrew() {
        return isCashlessEnabled() && !OrderPayment.getInstance().isCompleted();
    }

    public boolean isPriceCalcAvailable() {
        // The calculator is always the OrderPayment singleton, whichever PaymentManager instance is
        // used.
        return getInstance().getCalculator().isCalculationAvailable() && !PaymentSettings.isPriceCalcDisabled();
    }


    public boolean isCalculating() {
        return calculating;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isTariffAvailable() {
        return TariffSettings.isTariffAvailable();
    }

    public double getBaseCost() {
        return TariffSettings.getBaseCost();
    }

    public String getTariffName() {
        return TariffSettings.getBonusTariff();
    }

    public boolean isTariffEnabled() {
        return TariffSettings.isTariffEnabled();
    }

    public String getCrewCategory() {
        return TariffSettings.getCrewCategory();
    }

    public boolean isCrewFeatureEnabled() {
        return TariffSettings.isCrewFeatureEnabled();
    }

    public double getMaxDistance() {
        return TariffSettings.getMaxDistance();
    }

    public String getNightTariffName() {
        return TariffSettings.getNightTariffName();
    }

    public boolean isNightTariff() {
        return TariffSettings.isNightTariff();
    }

    public String getServiceName() {
        return TariffSettings.getServiceName();
    }

    public boolean isServiceEnabled() {
        return TariffSettings.isServiceEnabled();
    }

    public String getServiceCode() {
        return TariffSettings.getServiceCode();
    }

    public boolean isBonusEnabled() {
        return TariffSettings.isBonusEnabled();
    }

    public String getBonusLabel() {
        return TariffSettings.getBonusLabel();
    }

    public double getMinDistance() {
        return TariffSettings.getMinDistance();
    }

    public boolean isBankCardAllowed() {
        return TariffSettings.isBankCardAllowed();
    }

    public String getPromoHint() {
        return TariffSettings.getPromoHint();
    }

    public boolean isPromoAllowed() {
        return TariffSettings.isPromoAllowed();
    }

    public boolean isPaymentAllowed() {
        return TariffSettings.isPaymentAllowed();
    }

    public boolean isCashlessEnabled() {
        return TariffSettings.isCashlessEnabled();
    }

    // The order is: stop if running, then disable, then stop again if cashless is on. This leaves
    // OrderPayment disabled whatever state it was in.
    public void resetCalcState() {
        stopCalculation();
        disableCalculation();
        cancelIfActive();
    }

    public void clearCrewCache() {
        CardStorage.clear();
    }

    public void stopTracking() {
        OrderPayment.clearInstance();
    }

    // OrderPayment is cleared first. Callers that still hold this object can use it, but
    // getInstance() will no longer return it.
    public void releaseInstance() {
        stopTracking();
        instance = null;
    }

    // The calculator keeps these values so that resendDistribution(boolean) can send the same position
    // again later.
    public io.reactivex.Completable distribute(final double cash, final double card, final double discount, final double tip, final boolean pay) {
        // The API call runs on subscription. The amounts are copied into the calculator only after
        // it returns without throwing, so a failed distribution keeps the earlier amounts.
        return io.reactivex.Completable.
                fromAction(() -> DistributionApi.distribute(cash, card, discount, tip, pay)).
                doOnComplete(() -> {
                    getInstance().getCalculator().setCardAmount(card);
                    getInstance().getCalculator().setDiscountAmount(discount);
                    getInstance().getCalculator().setTipAmount(tip);
                    getInstance().getCalculator().setCashAmount(cash);
                });
    }

    public io.reactivex.Completable resendDistribution(final boolean pay) {

        // The four amounts are read when this method is called, not when the Completable is
        // subscribed. A distribute that completes in between is not picked up.
        final double cash = getInstance().getCalculator().getCashAmount();
        final double card = getInstance().getCalculator().getCardAmount();
        final double discount = getInstance().getCalculator().getDiscountAmount();
        final double tip = getInstance().getCalculator().getTipAmount();

        return io.reactivex.Completable.fromAction(() -> DistributionApi.distribute(cash, card, discount, tip, pay));
    }

    // Repeats the crew request every 3 seconds, starting at once
    public Flowable<Payment> requestPayment(final String cardId, final double amount) {
        // defer gives each subscriber its own interval, starting at tick 0. The stream never
        // completes by itself, so the caller must dispose it. An exception from requestPayment
        // ends the stream with an error.
        return Flowable.defer(
                () -> Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).
                        map(t -> PaymentRemoteApi.requestPayment(cardId, amount))
        );
    }

    public Single<Card> fetchCard(final String cardId) {
        return Single.fromCallable(() -> CardStorage.getCard(cardId));
    }

    // The authorized payment is passed to rememberPayment before the subscriber receives it.
    public Single<Payment> authorizePayment(final String paymentId, final String code) {
        return Single
                .fromCallable(() -> PaymentRemoteApi.authorize(paymentId, code))
                .doOnSuccess(PaymentRemoteApi::rememberPayment);
    }

    public Single<Payment> fetchOrderPayment(final CurrentOrder order) {
        return Single
                .fromCallable(() -> PaymentRemoteApi.getOrderPayment(order))
                .doOnSuccess(PaymentRemoteApi::rememberPayment);
    }

    public Single<CardAddResult> addCard(final CardData cardData) {
        return Single
                .fromCallable(() -> CardRemoteApi.addCard(cardData))
                .map(priceResult -> {
                    if (priceResult == null) {
                        throw new IOException();
                    }
                    return priceResult;
                });
    }

    // On success the confirmed card is saved to CardStorage before it is emitted.
    public Single<Card> confirmCard(final CardData cardData, final String code) {
        return Single
                .fromCallable(() -> CardRemoteApi.confirmCard(cardData, code))
                .map(orderResult -> {
                    if (orderResult == null) {
                        throw new IOException();
                    }

                    // The order is stored locally only after the null check, so a failed create
                    // leaves CardStorage untouched.
                    CardStorage.saveCard(orderResult);

                    return orderResult;
                });
    }

    // The subject field is reassigned on every call. Callers must read getSendSubject() after
    // calling this method; a reference taken earlier points to the previous one. It replays the
    // result, so a caller that subscribes after the answer still gets it.
    public void deleteCard(final Card card) {
        sending = true;
        this.sendSubject = ReplaySubject.create();

        // The call and the mapping both run on the io scheduler. The raw Observer cast lets the
        // mapped stream feed the subject directly, so the subject receives true and then
        // completion, or a single error.
        Observable.fromCallable(() -> CardRemoteApi.deleteCard(card.getId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> {
                    sending = false;

                    // A false answer from the server becomes an IOException error, and the card
                    // stays in CardStorage.
                    if (!result) {
                        throw new IOException();
                    }

                    CardStorage.removeCard(card);

                    return true;
                })
                .subscribe((Observer) sendSubject);
    }

    public String formatMinimalCost(final double minimalCost, final Context context) {
        // The currency setting is used as the format pattern for the amount in the current locale.
        // The result is inserted into the localized minimal-cost string.
        return context.getString(R.string.available_crew_minimal_cost_format_from, String.format(LocaleManager.getInstance().getCurrentLocale(), getInstance().getCurrencySymbol(), minimalCost));
    }

    public String getSavedPaymentId(final long orderId) {
        return PaymentPreferences.getPaymentId(orderId);
    }

    // Removes the id stored for this order, so getSavedPaymentId no longer finds it.
    public void onPaymentError(final long orderId) {
        PaymentPreferences.removePaymentId(orderId);
    }

    public Observable<Payment> fetchPaymentStatus(final String paymentId) {
        // defer fetches the status anew for each subscription rather than once when the stream is
        // built. The timeout is applied to that stream.
        return Observable
                .defer((Callable<ObservableSource<Payment>>) () -> Observable.just(PaymentRemoteApi.getStatus(paymentId)))
                .timeout(3000L, TimeUnit.MILLISECONDS);
    }

    public Single<Payment> fetchCardCost(final String cardId, final double price) {
        return Single
                .fromCallable(() -> PaymentRemoteApi.getCardCost(cardId, price));
    }

    public List<Card> getCards() {
        List<Card> orders = CardStorage.getCards();

        // A null from storage becomes a new empty list, so callers can iterate without a null
        // check.
        return (orders == null ? new ArrayList<>() : orders);
    }

    public int getCardCount() {
        return CardStorage.getCardCount();
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    // The server list goes to CardStorage.saveCards before it is emitted, so local storage matches
    // what the subscriber sees.
    public Single<List<Card>> fetchCards() {
        return Single
                .fromCallable(CardRemoteApi::getCards)
                .map(results -> {
                    if (results == null) {
                        throw new IOException();
                    }

                    CardStorage.saveCards(results);

                    return results;
                });
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    // Calls pollCards with the local card count, caches the returned cards only when the server
    // flags them to be stored, and emits that flag through calculationSubject.
    public void startCalculation() {
        this.calculating = true;
        this.calculationSubject = PublishSubject.create();

        // Read before the async call, so it reflects storage at the moment startCalculation is
        // called.
        final int count = CardStorage.getCardCount();

        Observable.fromCallable(() -> CardRemoteApi.pollCards(count, 40000L))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> {
                    // The pair holds the loaded orders and whether they are to be stored
                    final List<Card> orders = result.first;
                    // A null flag counts as false. For example, a pair of (list, null) saves
                    // nothing and emits false.
                    final boolean success = result.second != null ? result.second : false;

                    this.calculating = false;

                    // A pair of (null, true) gives an IOException error instead of a result.
                    if (orders == null) {
                        throw new IOException();
                    }

                    if (success) {
                        CardStorage.saveCards(orders);
                    }

                    return success;
                })
                .subscribe((Observer) calculationSubject);
    }

    public void setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
    }

    // A PublishSubject does not replay, so a subscriber that attaches after the poll answers
    // misses the result. The method returns null before the first startCalculation.
    public PublishSubject<Boolean> getCalculationSubject() {
        return calculationSubject;
    }

    public void saveLastOrderId(final String orderId) {
        PaymentPreferences.savePaymentId(orderId);
    }

    public Subject<Boolean> getSendSubject() {
        return sendSubject;
    }

    public Single<String> fetchAgreement() {
        return Single
                .fromCallable(AgreementRemoteApi::getAgreementText);
    }

    public OrderPayment getCalculator() {
        return OrderPayment.getInstance();
    }

    public void cancelCalculator() {
        OrderPayment.getInstance().cancel();
    }

    public boolean isWebformMode() {
        // The mode is compared by calling equals on the value from PaymentSettings, so a null mode
        // throws NullPointerException.
        return PaymentSettings.getMode().equals("webform");
    }

    public boolean isApplicationMode() {
        return PaymentSettings.getMode().equals("application");
    }

    public boolean isCardsEnabled() {
        return PaymentSettings.isCardsEnabled();
    }

    public int getMaxCardCount() {
        return PaymentSettings.getMaxCardCount();
    }

    public String getCardCommission() {
        return PaymentSettings.getCardCommission();
    }

    public boolean isAgreementRequired() {
        return PaymentSettings.isAgreementRequired();
    }

    public String getAgreementLink() {
        return PaymentSettings.getAgreementLink();
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public String getDistanceUnit() {
        return PaymentSettings.getDistanceUnit();
    }

    public String getCurrencySymbol() {
        return PaymentSettings.getCurrencyFormat();
    }

    public String getTimeUnit() {
        return PaymentSettings.getTimeUnit();
    }

    public String formatCalcPrice() {
        // getCalculatedPrice and getCalculator().getPrice() read the same OrderPayment price, so
        // this and formatCurrentPrice produce the same text.
        return String.format(LocaleManager.getInstance().getCurrentLocale(), getCurrencySymbol(), getCalculatedPrice());
    }

    public String formatCurrentPrice() {
        return String.format(LocaleManager.getInstance().getCurrentLocale(), getCurrencySymbol(), getCalculator().getPrice());
    }

    public String formatPriceWithExtra() {
        // The extra cost is added to the calculated price before formatting. For example, a price
        // of 300 and an extra cost of 50 are formatted as 350 with the currency pattern.
        return String.format(LocaleManager.getInstance().getCurrentLocale(), getCurrencySymbol(), getCalculatedPrice() + getCalculator().getExtraCost());
    }
}
