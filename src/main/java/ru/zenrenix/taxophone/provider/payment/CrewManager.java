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
import ru.zenrenix.taxophone.provider.payment.data.VersionProvider;
import ru.zenrenix.taxophone.provider.payment.data.local.AppSettings;
import ru.zenrenix.taxophone.provider.payment.data.local.CrewPreferences;
import ru.zenrenix.taxophone.provider.payment.data.local.OrderStorage;
import ru.zenrenix.taxophone.provider.payment.data.local.TariffSettings;
import ru.zenrenix.taxophone.provider.payment.data.remote.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.payment.data.remote.VersionRemoteApi;
import ru.zenrenix.taxophone.provider.payment.data.tracking.CrewRemoteApi;
import ru.zenrenix.taxophone.provider.payment.data.tracking.PositionApi;
import ru.zenrenix.taxophone.provider.payment.model.CardAuthorizedResult;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.payment.model.CrewInfo;
import ru.zenrenix.taxophone.provider.payment.model.OrderInfo;
import ru.zenrenix.taxophone.provider.payment.model.PriceEstimate;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;

/**
 * Process-wide entry point for crew, tariff and order actions. Most calls delegate to OrderInfo,
 * TariffSettings, AppSettings, OrderStorage or CrewPreferences. Only the selected addresses, the
 * tariff code and the calculating/sending flags live in this object.
 */
@SuppressWarnings({"unused", "WeakerAccess", "Convert2MethodRef"})
public class CrewManager {
    private static CrewManager instance;

    private PublishSubject<Boolean> calculationSubject;
    private Subject<Boolean> sendSubject;

    private String pickupAddress;
    private String destinationAddress;
    private String tariffCode;

    private boolean calculating;
    private boolean sending;

    // After releaseInstance() the next call builds a fresh object, with null addresses and both
    // flags false.
    public static CrewManager getInstance() {
        if (instance == null) {
            synchronized (CrewManager.class) {
                if (instance == null) {
                    instance = new CrewManager();
                }
            }
        }
        return instance;
    }

    private void stopCalculation() {
        if (OrderInfo.getInstance().isRunning()) {
            OrderInfo.getInstance().stop();
        }
    }

    private void disableCalculation() {
        OrderInfo.getInstance().setEnabled(false);
    }

    private void cancelIfActive() {
        if (isCrewAssigned()) {
            OrderInfo.getInstance().stop();
        }
    }

    public Double getCalculatedPrice() {
        return OrderInfo.getInstance().getPrice();
    }

    public boolean isOrderingAvailable() {
        return VersionProvider.isOrderingAvailable();
    }

    public boolean isCrewRequestAllowed() {
        return VersionProvider.isCrewRequestAllowed();
    }

    public boolean isCalcCompleted() {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        // The state match is case-sensitive. A missing current order yields false instead of
        // throwing.
        return VersionProvider.isCalcEnabled() && order != null && "calc_completed".equals(order.getState());
    }

    public boolean isCrewSearchActive() {
        return VersionProvider.isCrewSearchActive();
    }

    public boolean isOrderPending() {
        return VersionProvider.isOrderPending();
    }

    public boolean isAutoCrewSearchEnabled() {
        // When a tariff is required, tariff availability replaces the payment check in the first
        // term. Otherwise both terms are TariffSettings.isPaymentAllowed(), so only that single
        // check remains.
        boolean condition = AppSettings.isTariffRequired() ? isTariffAvailable() : isPaymentAllowed();
        return condition && TariffSettings.isPaymentAllowed();
    }

    public boolean isCrewSearchAllowed() {
        // Never true when no tariff is required, whatever the payment setting.
        return AppSettings.isTariffRequired() && isPaymentAllowed() && !OrderInfo.getInstance().isSearchBlocked();
    }

    public boolean isWaitingForCrew() {
        return isCrewAssigned() && !OrderInfo.getInstance().isCompleted();
    }

    public boolean isPriceCalcAvailable() {
        // The calculator is always the OrderInfo singleton, whichever CrewManager instance is
        // used.
        return getInstance().getCalculator().isCalculationAvailable() && !AppSettings.isPriceCalcDisabled();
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
        return TariffSettings.getTariffName();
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

    public boolean isCrewAssigned() {
        return TariffSettings.isCrewAssigned();
    }

    // Order matters: a running calculation is stopped before the calculator is disabled. The last
    // step calls stop() again, without the running check, whenever a crew is assigned.
    public void resetCalcState() {
        stopCalculation();
        disableCalculation();
        cancelIfActive();
    }

    public void clearCrewCache() {
        OrderStorage.clear();
    }

    public void stopTracking() {
        OrderInfo.clearInstance();
    }

    // OrderInfo is cleared first. Callers that still hold this object can use it, but
    // getInstance() will no longer return it.
    public void releaseInstance() {
        stopTracking();
        instance = null;
    }

    // The calculator keeps these values so that applyPosition(boolean) can send the same position
    // again later.
    public io.reactivex.Completable distribute(final double lat, final double lon, final double accuracy, final double bearing, final boolean calculate) {
        return io.reactivex.Completable.
                fromAction(() -> PositionApi.applyPosition(lat, lon, accuracy, bearing, calculate)).
                doOnComplete(() -> {
                    getInstance().getCalculator().setLon(lon);
                    getInstance().getCalculator().setAccuracy(accuracy);
                    getInstance().getCalculator().setBearing(bearing);
                    getInstance().getCalculator().setLat(lat);
                });
    }

    public io.reactivex.Completable applyPosition(final boolean calculate) {

        // The values are captured when this method is called, not when the returned work runs. A
        // later position update does not change what this call sends.
        final double lat = getInstance().getCalculator().getLat();
        final double lon = getInstance().getCalculator().getLon();
        final double accuracy = getInstance().getCalculator().getAccuracy();
        final double bear = getInstance().getCalculator().getBearing();

        return io.reactivex.Completable.fromAction(() -> PositionApi.applyPosition(lat, lon, accuracy, bear, calculate));
    }

    // Repeats the crew request every 3 seconds, starting at once
    public Flowable<CrewInfo> pollCrewSearch(final String crewId, final double limit) {
        return Flowable.defer(
                () -> Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).
                        map(t -> CrewRemoteApi.findCrew(crewId, limit))
        );
    }

    public Single<CardAuthorizedResult> fetchCrewInfo(final String tariffCode) {
        return Single.fromCallable(() -> OrderStorage.getOrder(tariffCode));
    }

    public Single<CrewInfo> fetchCrewRoute(final String orderId, final String status) {
        return Single
                .fromCallable(() -> CrewRemoteApi.findCrew(orderId, status))
                .doOnSuccess(CrewRemoteApi::loadCrewDetails);
    }

    public Single<CrewInfo> fetchCrewForOrder(final CurrentOrder order) {
        return Single
                .fromCallable(() -> CrewRemoteApi.findCrew(order))
                .doOnSuccess(CrewRemoteApi::loadCrewDetails);
    }

    // A null result throws IOException instead of being passed on.
    public Single<PriceEstimate> addCard(final CardData cardData) {
        return Single
                .fromCallable(() -> OrderRemoteApi.calculatePrice(cardData))
                .map(priceResult -> {
                    if (priceResult == null) {
                        throw new IOException();
                    }
                    return priceResult;
                });
    }

    public Single<CardAuthorizedResult> createOrder(final CardData cardData, final String timezone) {
        return Single
                .fromCallable(() -> OrderRemoteApi.createOrder(cardData, timezone))
                .map(orderResult -> {
                    if (orderResult == null) {
                        throw new IOException();
                    }

                    // The order is stored locally only after the null check, so a failed create
                    // leaves OrderStorage untouched.
                    OrderStorage.saveOrder(orderResult);

                    return orderResult;
                });
    }

    // The subject field is reassigned on every call. Callers must read getSendSubject() after
    // calling this method; a reference taken earlier points to the previous one. It replays the
    // result, so a caller that subscribes after the answer still gets it.
    public void cancelOrder(final CardAuthorizedResult order) {
        sending = true;
        this.sendSubject = ReplaySubject.create();

        Observable.fromCallable(() -> OrderRemoteApi.cancelOrder(order.getId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> {
                    // Cleared before the result check, so isSending() is false after a refused
                    // cancel as well.
                    sending = false;

                    if (!result) {
                        throw new IOException();
                    }

                    // The local copy is removed only when the server answered true.
                    OrderStorage.removeOrder(order);

                    return true;
                })
                .subscribe((Observer) sendSubject);
    }

    public String formatMinimalCost(final double minimalCost, final Context context) {
        // The currency symbol is the format pattern and minimalCost is its argument. The pattern
        // needs a conversion for a double; without one the cost is silently left out of the text.
        return context.getString(R.string.available_crew_minimal_cost_format_from, String.format(LocaleManager.getInstance().getCurrentLocale(), getInstance().getCurrencySymbol(), minimalCost));
    }

    public String formatDuration(final long minutes) {
        return CrewPreferences.formatDuration(minutes);
    }

    public void onPaymentError(final long orderId) {
        CrewPreferences.removeCachedOrder(orderId);
    }

    public Observable<CrewInfo> fetchCrewAvailabilityWithTimeout(final String orderId) {
        return Observable
                .defer((Callable<ObservableSource<CrewInfo>>) () -> Observable.just(CrewRemoteApi.findCrew(orderId)))
                .timeout(3000L, TimeUnit.MILLISECONDS);
    }

    public Single<CrewInfo> fetchCrewRoutePrice(final String orderId, final double distance) {
        return Single
                .fromCallable(() -> CrewRemoteApi.findCrewRoutePrice(orderId, distance));
    }

    public List<CardAuthorizedResult> getCachedOrders() {
        List<CardAuthorizedResult> orders = OrderStorage.getOrders();

        // Callers never receive null. A missing list becomes a new empty one.
        return (orders == null ? new ArrayList<>() : orders);
    }

    public int getCachedOrderCount() {
        return OrderStorage.getOrderCount();
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public Single<List<CardAuthorizedResult>> fetchCachedOrders() {
        return Single
                .fromCallable(OrderRemoteApi::getOrders)
                .map(results -> {
                    if (results == null) {
                        throw new IOException();
                    }

                    // The whole server list is saved, and only when it is non-null.
                    OrderStorage.saveOrders(results);

                    return results;
                });
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    // As with cancelOrder, the subject field is replaced on each start. Read
    // getCalculationSubject() afterwards.
    public void startCalculation() {
        this.calculating = true;
        this.calculationSubject = PublishSubject.create();

        // The count is read once, before the request is built. Orders saved while the request runs
        // do not change it.
        final int count = OrderStorage.getOrderCount();

        Observable.fromCallable(() -> OrderRemoteApi.pollOrders(count, 40000L))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(result -> {
                    // The pair holds the loaded orders and whether they are to be stored
                    final List<CardAuthorizedResult> orders = result.first;
                    // A missing flag counts as false, so the orders are returned unsaved. For
                    // example, the pair (list, null) stores nothing.
                    final boolean success = result.second != null ? result.second : false;

                    // Cleared before the null check, so a failed load also ends the calculating
                    // state.
                    this.calculating = false;

                    if (orders == null) {
                        throw new IOException();
                    }

                    if (success) {
                        OrderStorage.saveOrders(orders);
                    }

                    return success;
                })
                .subscribe((Observer) calculationSubject);
    }

    public void setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
    }

    public PublishSubject<Boolean> getCalculationSubject() {
        return calculationSubject;
    }

    public void saveLastOrderId(final String orderId) {
        CrewPreferences.saveLastOrderId(orderId);
    }

    public Subject<Boolean> getSendSubject() {
        return sendSubject;
    }

    public Single<String> fetchVersion() {
        return Single
                .fromCallable(VersionRemoteApi::getVersion);
    }

    public OrderInfo getCalculator() {
        return OrderInfo.getInstance();
    }

    public void cancelCalculator() {
        OrderInfo.getInstance().cancel();
    }

    public boolean isWebformMode() {
        // The comparison is exact. Any mode other than "webform" or "application" makes both
        // checks false.
        return AppSettings.getMode().equals("webform");
    }

    public boolean isApplicationMode() {
        return AppSettings.getMode().equals("application");
    }

    public boolean isOrderAllowed() {
        return AppSettings.isOrderAllowed();
    }

    public int getMaxCrewCount() {
        return AppSettings.getMaxCrewCount();
    }

    public String getOrderState() {
        return AppSettings.getOrderState();
    }

    public boolean isSurgePriceEnabled() {
        return AppSettings.isSurgePriceEnabled();
    }

    public String getTariffDescription() {
        return AppSettings.getTariffDescription();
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
        return AppSettings.getDistanceUnit();
    }

    public String getCurrencySymbol() {
        return AppSettings.getCurrencySymbol();
    }

    public String getTimeUnit() {
        return AppSettings.getTimeUnit();
    }

    public String formatCalcPrice() {
        // As in formatMinimalCost, the currency symbol serves as the format pattern.
        return String.format(LocaleManager.getInstance().getCurrentLocale(), getCurrencySymbol(), getCalculatedPrice());
    }

    public String formatCurrentPrice() {
        return String.format(LocaleManager.getInstance().getCurrentLocale(), getCurrencySymbol(), getCalculator().getPrice());
    }

    public String formatPriceWithExtra() {
        // The extra cost is added before formatting. For example, 250.0 + 50.0 is shown as 300.0.
        return String.format(LocaleManager.getInstance().getCurrentLocale(), getCurrencySymbol(), getCalculatedPrice() + getCalculator().getExtraCost());
    }
}
