/*
 * Holds, as one process-wide instance, the client's chosen way to pay for the current order
 * together with the server's latest cost calculation. recalculate loads the calculation on an io
 * thread through PaymentRemoteApi, and applyCalculation stores it. updatePayment takes the pay
 * type from order status and triggers a new calculation. The getters read the stored calculation
 * and give false or 0 until one arrives. All instance methods are synchronized, so the background
 * result and UI calls do not interleave; cancel and clearInstance reset state between orders.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.provider.payment.data.local.CardStorage;
import ru.zenrenix.taxophone.provider.payment.data.remote.PaymentRemoteApi;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;

/**
 * Оплата текущего заказа: выбранный способ оплаты и расчёт стоимости, который загружается с
 * сервера (recalculate и каждое обновление статуса заказа, пока расчёт включён).
 */
public class OrderPayment {

    public static final String CASH = "cash";
    public static final String CARD = "card";
    public static final String CASHLESS = "cashless";
    public static final String ACCOUNT = "account";

    private static final Gson gson = new Gson();

    private static OrderPayment instance;

    /** Расчёт сервера. */
    private static class Calculation {
        /**
         * Gson fills these from the calculation JSON. A key the server omits leaves false, 0 or
         * null, which the getters then report.
         */
        @SerializedName("stage") String stage;
        @SerializedName("price") double price;
        @SerializedName("distance") double distance;
        @SerializedName("duration") double duration;
        @SerializedName("discount") double discount;
        @SerializedName("extra_cost") double extraCost;
        @SerializedName("hold_amount") double holdAmount;
        @SerializedName("cancel_cost") double cancelCost;
        @SerializedName("surge") boolean surge;
        @SerializedName("prepaid") boolean prepaid;
        @SerializedName("paid") boolean paid;
        @SerializedName("declined") boolean declined;
        @SerializedName("hold_pending") boolean holdPending;
        @SerializedName("hold_enabled") boolean holdEnabled;
        @SerializedName("completed") boolean completed;
        @SerializedName("search_blocked") boolean searchBlocked;
        /**
         * Separate from calculation != null: isCalculated only says that a reply came, while this
         * flag is the server's own availability.
         */
        @SerializedName("calculation_available") boolean available;
        @SerializedName("payment_auth") boolean paymentAuth;
    }

    /** Выбор клиента; сохраняется вместе с заказом (getPaymentState). */
    private static class PaymentState {
        /**
         * Defaults to cash, so a fresh instance or a reset selection counts as cash payment.
         */
        String payType = CASH;
        String cardId;
        boolean bonus;
    }

    private PaymentState selection = new PaymentState();
    private Calculation calculation;
    /**
     * Null means no override. When set by setCost, it takes precedence over the calculated price.
     */
    private Double cost;
    /**
     * Copied from each calculation but also settable directly, so it can differ from
     * calculation.cancelCost.
     */
    private double cancelCost;
    /**
     * The pay type before the first server-side change. It is kept until a later change occurs
     * after clearPayTypeChange or cancel.
     */
    private String originalPayType;
    private boolean payTypeChanged;
    /**
     * When false, recalculate does nothing; cancel turns it back on.
     */
    private boolean enabled = true;
    /**
     * The in-flight calculation request, disposed before each new one and on stop.
     */
    private Disposable running;

    /**
     * Null until the client sets a split; until then the getters derive the amount from the price
     * and pay type.
     */
    private Double cashAmount;
    private Double cardAmount;
    private double discountAmount;
    private double tipAmount;

    public static synchronized OrderPayment getInstance() {
        if (instance == null) {
            instance = new OrderPayment();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    // --- расчёт

    public synchronized boolean isRunning() {
        return running != null && !running.isDisposed();
    }

    public synchronized void stop() {
        if (running != null) {
            // Disposing drops the pending result, so applyCalculation is not called for a
            // superseded request.
            running.dispose();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Сбрасывает расчёт и выбор для нового заказа и снова включает расчёт. */
    public synchronized void cancel() {
        // Only the calculation, cost, cancel cost and change flag are reset here. Selection,
        // originalPayType and the split amounts stay as they are.
        stop();
        calculation = null;
        cost = null;
        cancelCost = 0;
        payTypeChanged = false;
        enabled = true;
    }

    /** Загружает расчёт текущего заказа, если расчёт включён и заказ есть. */
    public synchronized void recalculate() {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        // Without an order, or while disabled, the previous calculation stays untouched.
        if (!enabled || order == null) {
            return;
        }
        // Stopping first means only the latest request can deliver its result, so an older, slower
        // reply cannot overwrite a newer one.
        stop();
        // The id is captured now, so the request loads this order even if the current order
        // changes before the io thread runs.
        final long orderId = order.getId();
        running = Single.fromCallable(() -> PaymentRemoteApi.loadCalculation(orderId))
                .subscribeOn(Schedulers.io())
                .subscribe(this::applyCalculation, ErrorLogger.getInstance()::logError);
    }

    private synchronized void applyCalculation(JsonObject json) {
        calculation = gson.fromJson(json, Calculation.class);
        // Every new calculation overwrites a cancel cost set through setCancelCost.
        cancelCost = calculation.cancelCost;
    }

    /** Этап оплаты по расчёту сервера, null до расчёта. */
    public synchronized String getStage() {
        return calculation != null ? calculation.stage : null;
    }

    public synchronized boolean isSearchBlocked() {
        return calculation != null && calculation.searchBlocked;
    }

    public synchronized boolean isCompleted() {
        return calculation != null && calculation.completed;
    }

    public synchronized boolean isCalculationAvailable() {
        return calculation != null && calculation.available;
    }

    public synchronized boolean isCalculated() {
        return calculation != null;
    }

    // --- суммы

    /** Стоимость: сумма к оплате картой, если она задана (setCost), иначе рассчитанная; 0 до расчёта. */
    public synchronized Double getPrice() {
        // Example: with a calculated price of 350 and no setCost, the result is 350. After
        // setCost(367.5) it is 367.5, whatever later calculations say, until cancel clears it.
        return cost != null ? cost : calculation != null ? calculation.price : 0d;
    }

    public synchronized void setCost(double cost) {
        this.cost = cost;
    }

    public synchronized double getExtraCost() {
        return calculation != null ? calculation.extraCost : 0;
    }

    public synchronized double getHoldAmount() {
        return calculation != null ? calculation.holdAmount : 0;
    }

    public synchronized double getDistance() {
        return calculation != null ? calculation.distance : 0;
    }

    public synchronized double getDuration() {
        return calculation != null ? calculation.duration : 0;
    }

    public synchronized double getDiscount() {
        return calculation != null ? calculation.discount : 0;
    }

    public synchronized boolean isSurge() {
        return calculation != null && calculation.surge;
    }

    public synchronized boolean isPrepay() {
        return calculation != null && calculation.prepaid;
    }

    public synchronized boolean isPaid() {
        return calculation != null && calculation.paid;
    }

    public synchronized boolean isDeclined() {
        return calculation != null && calculation.declined;
    }

    public synchronized boolean isHoldPending() {
        return calculation != null && calculation.holdPending;
    }

    public synchronized boolean isHoldEnabled() {
        return calculation != null && calculation.holdEnabled;
    }

    public synchronized boolean isPaymentAuthEnabled() {
        return calculation != null && calculation.paymentAuth;
    }

    // --- способ оплаты

    public synchronized boolean isCashPayment() {
        return CASH.equals(selection.payType);
    }

    public synchronized boolean isAccountPayment() {
        return ACCOUNT.equals(selection.payType);
    }

    public synchronized boolean isCashless() {
        return CASHLESS.equals(selection.payType);
    }

    public synchronized boolean isBonusPayment() {
        return selection.bonus;
    }

    public synchronized boolean isCardPayment() {
        // A card pay type without a card id does not count as card payment. This also keeps
        // isCardSelected from calling equals on null.
        return CARD.equals(selection.payType) && selection.cardId != null;
    }

    public synchronized boolean isCardSelected(String id) {
        return isCardPayment() && selection.cardId.equals(id);
    }

    /** Карта выбранной оплаты картой, иначе null. */
    public synchronized String getCardId() {
        // Unlike isCardPayment, this returns the id, possibly null, whenever the type is card.
        return CARD.equals(selection.payType) ? selection.cardId : null;
    }

    public synchronized void setCardId(String cardId) {
        selection.cardId = cardId;
    }

    public synchronized void selectCard(String id) {
        selection.payType = CARD;
        selection.cardId = id;
    }

    public synchronized void selectCash() {
        selection.payType = CASH;
        selection.cardId = null;
    }

    public synchronized void selectCashless() {
        selection.payType = CASHLESS;
        selection.cardId = null;
    }

    public synchronized void toggleBonus() {
        selection.bonus = !selection.bonus;
    }

    /** Ключ выбранной оплаты: тип, карта и бонусы. */
    public synchronized String getPaymentKey() {
        // Example: card 42 with bonus gives card:42+bonus, and cash without bonus gives cash.
        return selection.payType + (getCardId() != null ? ":" + getCardId() : "")
                + (selection.bonus ? "+bonus" : "");
    }

    /** Выбранная карта должна быть среди сохранённых. */
    public synchronized boolean isPaymentTypeValid() {
        // Any non-card type is valid. A card type needs an id that CardStorage still holds, so a
        // card removed from storage makes this false.
        return !CARD.equals(selection.payType)
                || selection.cardId != null && CardStorage.getCard(selection.cardId) != null;
    }

    public synchronized void resetPaymentType() {
        selectCash();
    }

    public synchronized String getPaymentType() {
        return selection.payType;
    }

    public synchronized void setPayType(String payType) {
        selection.payType = payType != null ? payType : CASH;
    }

    /** Тип оплаты для запроса заказа. */
    public synchronized String getPaymentAccount() {
        return selection.payType;
    }

    /**
     * Способ оплаты из статуса заказа. Если сервер сменил тип, прежний (и его карта) запоминается
     * и смена отмечается (isPayTypeChanged). Затем обновляется расчёт.
     */
    public synchronized void updatePayment(String type, String card) {
        if (type != null) {
            // Example: selection is cash, and the server reports card and then cashless.
            // originalPayType stays cash, because it is recorded only on a change while the flag
            // is clear.
            if (!type.equals(selection.payType)) {
                if (!payTypeChanged) {
                    originalPayType = selection.payType;
                }
                payTypeChanged = true;
                selection.payType = type;
            }
            // The card id is taken only for card type, even when the type itself did not change,
            // so a different card is picked up too.
            if (CARD.equals(type)) {
                selection.cardId = card;
            }
        }
        recalculate();
    }

    public synchronized boolean isPayTypeChanged() {
        return payTypeChanged;
    }

    public synchronized void clearPayTypeChange() {
        payTypeChanged = false;
    }

    public synchronized String getOriginalPayType() {
        return originalPayType;
    }

    public synchronized void setCancelCost(double cancelCost) {
        this.cancelCost = cancelCost;
    }

    /** Сервер предлагает отменить заказ за плату. */
    public synchronized boolean isCancelOrderOffered() {
        return cancelCost > 0;
    }

    public synchronized String getPaymentState() {
        // Only the selection is serialized; calculation, cost and split amounts are not part of
        // the saved state.
        return gson.toJson(selection);
    }

    public synchronized void restorePaymentState(String state) {
        if (state != null && !state.isEmpty()) {
            selection = gson.fromJson(state, PaymentState.class);
        }
    }

    // --- распределение оплаты (наличные, карта, скидка, чаевые), см. PaymentManager.distribute;
    // пока клиент не распределил оплату, стоимость идёт картой для оплаты картой, иначе наличными

    public synchronized double getCashAmount() {
        // Example: price 350 and no split set. Card payment gives cash 0 and card 350; any other
        // type gives cash 350 and card 0. A value that was set is returned as is, even if it no
        // longer adds up to the price.
        return cashAmount != null ? cashAmount : isCardPayment() ? 0 : getPrice();
    }

    public synchronized void setCashAmount(double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public synchronized double getCardAmount() {
        return cardAmount != null ? cardAmount : isCardPayment() ? getPrice() : 0;
    }

    public synchronized void setCardAmount(double cardAmount) {
        this.cardAmount = cardAmount;
    }

    public synchronized double getDiscountAmount() {
        return discountAmount;
    }

    public synchronized void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public synchronized double getTipAmount() {
        return tipAmount;
    }

    public synchronized void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }
}
