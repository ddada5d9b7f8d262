/*
 * Holds the state of a taxi order from drafting to completion and exposes it to the rest of the
 * app. Drafting data lives in an OrderSession; created and loaded orders live in the shared
 * OrderStore, and the selected one is the "current order" that most read methods use. Network work
 * is wrapped in lazy RxJava Single, Completable and Flowable values, so a request runs only on
 * subscription, and their callbacks write results back into the store and into orderStatus.
 * Feature switches are read through from OrderSettings on each call. saveSession and
 * restoreSession move the session, crew group, group settings and payment choice to and from
 * ActiveOrderHolder.
 */
package ru.zenrenix.taxophone.provider.orderstate;

import android.text.TextUtils;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.client.ClientManager;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.crew.CrewPhotoLoader;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.groupsettings.GroupSettingsManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.api.AvailabilityRequests;
import ru.zenrenix.taxophone.provider.orderstate.api.OrderListRequests;
import ru.zenrenix.taxophone.provider.orderstate.api.OrderLogger;
import ru.zenrenix.taxophone.provider.orderstate.api.OrderPriceApi;
import ru.zenrenix.taxophone.provider.orderstate.api.OrderRequests;
import ru.zenrenix.taxophone.provider.orderstate.api.OrderStatusRequests;
import ru.zenrenix.taxophone.provider.orderstate.api.prefs.OrderIdStorage;
import ru.zenrenix.taxophone.provider.orderstate.api.prefs.OrderSettings;
import ru.zenrenix.taxophone.provider.order.request.OrderRequest;
import ru.zenrenix.taxophone.provider.order.request.PriceSurge;
import ru.zenrenix.taxophone.provider.orderstate.model.order.AccelerationCatalog;
import ru.zenrenix.taxophone.provider.orderstate.model.order.ActiveOrderHolder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderCandidate;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderStore;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.MoneyFormatter;

/**
 * A lazily built process-wide singleton. reset drops the instance so the next getInstance call
 * builds a fresh one, and that constructor picks up any route points parked in the static pending
 * fields.
 */
public class OrderManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile OrderManager instance;
    private boolean active;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Last order state seen by fetchCurrentOrder; getStatus and isFinalStatus read it, and it
     * stays null until the first status arrives.
     */
    private String orderStatus;
    private boolean paymentRequired;
    /**
     * The draft being edited; it can be replaced wholesale by setSession or restoreSession, which
     * is why several setters check it for null.
     */
    private OrderSession session;
    /**
     * Shared with every other user of OrderStore.getInstance(), so clearing it here clears it for
     * them too.
     */
    private OrderStore store;
    private OrderRequests requests;
    private AccelerationCatalog accelerationCatalog;
    private PriceSurge estimate;
    private OrderListRequests orderListRequests;
    private AvailabilityRequests availabilityRequests;

    /**
     * Parked departure address handed to the next instance built by the constructor, then set back
     * to null so it is applied once.
     */
    private static Address pendingRoutePoint;

    public static void setPendingRoutePoint(Address routePoint) {
        pendingRoutePoint = routePoint;
    }

    private static List<Address> pendingRoutePoints;

    /**
     * Captures the current session's route points so they survive reset; it must run before reset,
     * because afterwards getInstance would build a new instance whose session may hold no points
     * yet.
     */
    public static void loadPendingRoutePoints() {
        if (getInstance().getSession() != null) {
            pendingRoutePoints = getInstance().getSession().getRoutePoints();
        }
    }

    private OrderManager() {
        session = new OrderSession();
        store = OrderStore.getInstance();
        requests = new OrderRequests();
        accelerationCatalog = new AccelerationCatalog();
        orderListRequests = new OrderListRequests();
        availabilityRequests = new AvailabilityRequests();

        // Route points are applied before the single departure point, so a parked departure
        // overrides the first stop taken from the parked list.
        if (pendingRoutePoints != null && !pendingRoutePoints.isEmpty()) {
            session.setRoutePoints(pendingRoutePoints);
            pendingRoutePoints = null;
        }
        if (pendingRoutePoint != null) {
            session.setDeparture(pendingRoutePoint);
            pendingRoutePoint = null;
        }
    }

    /**
     * Only the first caller takes the lock; later calls return the cached instance without
     * synchronizing.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    public boolean isRouteRequired() {
        return OrderSettings.isRouteRequired();
    }

    public boolean isPriceVisible() {
        return OrderSettings.isPriceVisible();
    }

    public boolean isTariffAvailable() {
        return OrderSettings.isTariffAvailable();
    }

    public Date getOrderDateTime() {
        return OrderSettings.getOrderDateTime();
    }

    public boolean isDiscountEnabled() {
        return OrderSettings.isDiscountEnabled();
    }

    public boolean isPrepayEnabled() {
        return OrderSettings.isPrepayEnabled();
    }

    public boolean isCallAllowed() {
        return OrderSettings.isCallAllowed();
    }

    public boolean isSmsAllowed() {
        return OrderSettings.isSmsAllowed();
    }


    /**
     * True when there is no departure, or its value text is null or empty; the title is not
     * checked.
     */
    public boolean isDepartureAddressEmpty() {
        return session.getDeparture() == null || TextUtils.isEmpty(session.getDeparture().getValue());
    }

    /**
     * Duration is in seconds and is split into whole hours plus leftover minutes, with 0 used when
     * there is no current order.
     */
    public String getDurationText() {
        long duration = store.getCurrentOrder() != null ? store.getCurrentOrder().getDuration() : 0;
        long hoursDuration = TimeUnit.SECONDS.toHours(duration);
        // Total minutes minus the minutes already counted as hours: 3900 s gives 65 − 60 = 5
        // minutes with 1 hour, so the hours-and-minutes string is used; 1800 s gives 0 hours and
        // the minutes-only string with 30.
        long minutesDuration = TimeUnit.SECONDS.toMinutes(duration) - ((TimeUnit.SECONDS.toHours(duration)) * 60);
        if(hoursDuration == 0){
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutesDuration);
        } else {
            return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hoursDuration, minutesDuration);
        }
    }

    /**
     * Distance goes through MoneyFormatter's round and format, so it gets the same rounding and
     * formatting as money amounts; with no current order it shows 0.0 formatted.
     */
    public String getDistanceText() {
        return MoneyFormatter.format(MoneyFormatter.round(store.getCurrentOrder() != null ? store.getCurrentOrder().getDistance() : 0.0));
    }

    /**
     * Both this and isOrderCompleted return false when there is no current order, so they are not
     * negations of each other.
     */
    public boolean isOrderNotCompleted() {
        return store.getCurrentOrder() != null && !store.getCurrentOrder().isCompleted();
    }

    public boolean isOrderCompleted() {
        return store.getCurrentOrder() != null && store.getCurrentOrder().isCompleted();
    }

    public boolean hasOrder() {
        return store.getCurrentOrder() != null;
    }

    /**
     * Does nothing without a current order; otherwise the flag is stored against its id in
     * OrderIdStorage.
     */
    public void enableOrderNotifications() {
        if (store.getCurrentOrder() == null) {
            return;
        }

        OrderIdStorage.enableNotifications(store.getCurrentOrder().getId());
    }

    public void disableOrderNotifications() {
        if (store.getCurrentOrder() == null) {
            return;
        }

        OrderIdStorage.disableNotifications(store.getCurrentOrder().getId());
    }

    /**
     * Both results depend on the OrderSettings switches read at call time, so the same session can
     * pass or fail after settings change.
     */
    public boolean validateAddresses() {
        boolean departureEnabled = OrderSettings.isDepartureEnabled();
        boolean arrivalEnabled = OrderSettings.isArrivalEnabled();
        boolean arrivalBeforeEnabled = OrderSettings.isArrivalBeforeEnabled();

        Address departure = session.getDeparture();
        // Departure passes when it is verified, or when departure is enabled and the address is
        // missing or untitled, or when arrival is enabled and the departure is titled but
        // unverified. With both switches off, a present but unverified departure fails.
        boolean departureValid =
                (departureEnabled && departure == null) ||
                        (departureEnabled && TextUtils.isEmpty(departure.getTitle())) ||
                        (arrivalEnabled && departure != null && !departure.isVerified() && !TextUtils.isEmpty(departure.getTitle())) ||
                        (departure != null && departure.isVerified());

        Address arrival = session.getArrival();
        // If the arrival address is not used, it passes when arrival-before is enabled, the
        // arrival is absent or it is verified. Otherwise it fails only when all four bracketed
        // conditions hold; with departure enabled, arrival disabled and a titled unverified
        // arrival, all four are true and it fails.
        boolean arrivalValid = !OrderSettings.isArrivalAddressUsed() ?
                (arrivalBeforeEnabled || arrival == null || arrival.isVerified()) :
                !((!departureEnabled || arrival != null) &&
                        (!departureEnabled || !TextUtils.isEmpty(arrival.getTitle())) &&
                        (!arrivalEnabled || arrival == null || arrival.isVerified() || TextUtils.isEmpty(arrival.getTitle())) &&
                        (arrival == null || !arrival.isVerified()));

        // Collects the names of the invalid addresses for the error message
        departureError = "";
        // With both checks failing, departureError holds the two resource strings joined with no
        // separator.
        if (!departureValid) {
            departureError += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!arrivalValid) {
            departureError += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }

        return departureValid && arrivalValid;
    }

    /**
     * When route point checking is off, it returns true at once and leaves arrivalError as it was.
     */
    public boolean validateRouteAddresses() {
        boolean checkRoutePoints = OrderSettings.isRoutePointCheckEnabled();
        if (!checkRoutePoints) {
            return true;
        }

        Address departure = session.getDeparture();
        boolean departureValid = departure != null && departure.isVerified();

        Address arrival = session.getArrival();
        // An unused arrival address always passes; otherwise the arrival must exist and be
        // verified.
        boolean arrivalValid = !OrderSettings.isArrivalAddressUsed() || (arrival != null && arrival.isVerified());

        // Failure names from this check are collected in arrivalError, reset to empty on each
        // checked call.
        arrivalError = "";
        if (!departureValid) {
            arrivalError += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!arrivalValid) {
            arrivalError += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }

        return departureValid && arrivalValid;
    }

    /**
     * Set only by the validate methods and read by the getters, so they hold the result of the
     * last validation call.
     */
    private String departureError = "";
    private String arrivalError = "";

    public String getDepartureError() {
        return departureError;
    }

    public String getArrivalError() {
        return arrivalError;
    }

    /**
     * These are separate from the session's departure and arrival and change only through
     * setDepartureAddress and setArrivalAddress.
     */
    public Address getDepartureAddress() {
        return departureAddress;
    }

    private Address departureAddress;

    public Address getArrivalAddress() {
        return arrivalAddress;
    }

    private Address arrivalAddress;

    public boolean isCallCenterEnabled() {
        return OrderSettings.isCallCenterEnabled();
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * -1 until setCrewTypeId is called.
     */
    private int crewTypeId = -1;

    public boolean isActive() {
        return active;
    }

    public boolean isPrecheckEnabled() {
        return OrderSettings.isPrecheckEnabled();
    }

    /**
     * The logger runs only when the Completable is subscribed, on whatever scheduler the caller
     * picks.
     */
    public io.reactivex.Completable logOrderEvent(int eventType, String errorMessage) {
        return io.reactivex.Completable.fromAction(() -> {
            OrderLogger.log(eventType, errorMessage);
        });
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setRoutePoint(int index, Address routePoint) {
        if (session != null) {
            session.setRoutePoint(index, routePoint);
        }
    }

    public void setComment(String comment) {
        session.setComment(comment);
    }

    public void setCrew(CrewInfo crew) {
        if (session != null) {
            session.setCrew(crew);
        }
    }

    /**
     * Only the order's id is used to select an entry in the store; the order object itself is not
     * put into the store here.
     */
    public void setCurrentOrder(CurrentOrder order) {
        store.selectOrder(order.getId());
    }

    public void setSession(OrderSession session) {
        this.session = session;
    }

    public void setEstimate(PriceSurge estimate) {
        this.estimate = estimate;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public boolean addCandidate(OrderCandidate candidate) {
        return store.addCandidate(candidate);
    }

    public int getTariffId() {
        return OrderSettings.getTariffId();
    }

    public boolean isNightTariff() {
        return OrderSettings.isNightTariff();
    }

    public String getStatus() {
        return orderStatus;
    }

    public boolean isPaymentRequired() {
        return paymentRequired;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public String getCrewName() {
        CurrentOrder currentOrder = getCurrentOrder();
        if (currentOrder == null) return "";

        CrewInfo crewInfo = currentOrder.getCrew();
        if (crewInfo == null) return "";

        return crewInfo.getName();
    }

    /**
     * Uses the cached orderStatus, so it reflects the last fetchCurrentOrder emission and is false
     * before any has arrived.
     */
    public boolean isFinalStatus() {
        return getStatus() != null && CurrentOrder.getFinalStatuses().contains(getStatus());
    }

    public PriceSurge getEstimate() {
        return estimate;
    }

    public boolean isSoundEnabled() {
        return OrderSettings.isSoundEnabled();
    }

    /**
     * The access check runs on subscription, not when this method is called.
     */
    public Single<Boolean> fetchAccessStatus() {
        return Single.fromCallable(() -> requests.checkAccess());
    }

    public AccelerationCatalog getAccelerationCatalog() {
        return accelerationCatalog;
    }

    /**
     * Returns without changes when ActiveOrderHolder has no saved session; otherwise restores the
     * crew group, group settings and payment state in the same set that saveSession writes.
     */
    public void restoreSession() {
        final OrderSession session = ActiveOrderHolder.getInstance().getSession();
        if (session == null) return;

        this.session = session;
        CrewGroupRepository.getInstance().saveSelectedGroup(ActiveOrderHolder.getInstance().getCrewGroupState());
        GroupSettingsManager.getInstance().restoreSettings(ActiveOrderHolder.getInstance().getGroupSettings());

        PaymentManager.getInstance().getCalculator().restorePaymentState(ActiveOrderHolder.getInstance().getPaymentState());

        String paymentMethod = ActiveOrderHolder.getInstance().getPaymentType();
        PaymentManager.getInstance().getCalculator().setPayType(paymentMethod);

        String paymentValue = ActiveOrderHolder.getInstance().getCardId();

        // The saved card id is applied only when the restored pay type is exactly "card" and the
        // id is not empty.
        if ("card".equals(paymentMethod) && !TextUtils.isEmpty(paymentValue)) {
            PaymentManager.getInstance().getCalculator().setCardId(paymentValue);
        }
    }

    public OrderSession getSessionFromStore() {
        return ActiveOrderHolder.getInstance().getSession();
    }

    public void saveSession() {
        // Nothing is persisted while the store holds no orders, so drafting alone leaves
        // ActiveOrderHolder unchanged.
        if (store.getOrders().size() > 0) {
            CrewGroup group = CrewGroupRepository.getInstance().getSelectedGroup();
            // The selected group is read once and used both for saving the group and for looking
            // up its settings, so the two stay consistent.
            ActiveOrderHolder.getInstance().saveSession(session)
                    .saveCrewGroup(group)
                    .saveGroupSettings(GroupSettingsManager.getInstance().getSettingsState(group))
                    .savePaymentState(PaymentManager.getInstance().getCalculator().getPaymentState())
                    .savePaymentType(PaymentManager.getInstance().getCalculator().getPaymentType())
                    .savePaymentCard(PaymentManager.getInstance().getCalculator().getCardId());
        }
    }

    public void resetSession() {
        ActiveOrderHolder.getInstance().clear();
    }

    /**
     * Clears the shared store before dropping the singleton; the session and pending fields of
     * this instance are not carried over unless loadPendingRoutePoints ran first.
     */
    public void reset() {
        clearStore();
        instance = null;
    }

    /**
     * Cancels the crew photo loads started in fetchCurrentOrder; the composite can still take new
     * ones afterwards.
     */
    public void clearDisposables() {
        disposables.clear();
    }

    /**
     * Empty or null ids are ignored; a non-numeric id makes Long.valueOf throw
     * NumberFormatException.
     */
    public void setOrderId(final String id) {
        if (TextUtils.isEmpty(id)) return;
        store.selectOrder(Long.valueOf(id));
    }

    public void updateRoutePoint(Address routePoint) {
        if (session != null) session.setDeparture(routePoint);
    }

    public void setPaymentRequired(boolean value) {
        paymentRequired = value;
    }

    public Single<OrderCreateResponse> createOrder() {
        // The token is read when createOrder is called, not when the Single is subscribed.
        final String token = AuthManager.getInstance().getAuthToken();
        // Steps run in order on subscription: send the session, save the route addresses to
        // history, record a successful order locally, then optionally reload client info.
        return Single.fromCallable(() -> requests.createOrder(token, session))
                .flatMap(response ->
                        AddressHistoryProvider.getInstance().saveRouteAddresses(session.getRoutePoints(), response))
                .map(response -> {
                    // The new order starts with only its id; the rest is filled in later by
                    // fetchCurrentOrder and the order list calls.
                    if (response.isSuccess() && response.getOrderId() != null) {
                        CurrentOrder order = new CurrentOrder();
                        order.setId(response.getOrderId());
                        store.putOrder(order);
                        store.selectOrder(order.getId());
                        OrderIdStorage.addOrderId(order.getId());

                        // Side effects run only for a successful response that carries an id: the
                        // payment calculator is cancelled, the client manager is notified and four
                        // statistics events are reported.
                        PaymentManager.getInstance().cancelCalculator();
                        ClientManager.getInstance().onOrderCreated();
                        StatisticsFacade.getInstance().reportOrderAccepted();
                        StatisticsFacade.getInstance().reportOrderStarted();
                        StatisticsFacade.getInstance().reportLongTrip();
                        StatisticsFacade.getInstance().reportDriverStatus();
                    }
                    return response;

                })
                .map(response -> {
                    // Client info is reloaded only after a successful response when bonuses and
                    // cashless are both enabled and the client is not logged in.
                    if (response.isSuccess() && ClientManager.getInstance().isBonusesEnabled()
                            && ClientManager.getInstance().isCashlessEnabled()
                            && !ClientManager.getInstance().isLoggedIn())
                        ClientInfoRepository.getInstance().reloadClientInfo();

                    return response;
                });
    }

    /**
     * Keeps the value text of the current departure on the new address, which is mutated in place;
     * with no current departure its value becomes null.
     */
    public void updateDepartureAddress(Address address) {
        if (session == null) return;

        Address current = session.getDeparture();

        address.setValue(current != null ? current.getValue() : null);
        session.setDeparture(address);
    }

    public void setFixedPrice(boolean fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public boolean isOrderIdSaved(String orderId) {
        return OrderIdStorage.contains(orderId);
    }

    /**
     * With no current order it logs a message and returns a Completable that completes at once
     * with nothing sent.
     */
    public io.reactivex.Completable cancelOrder() {
        if (store.getCurrentOrder() == null) {
            ErrorLogger.getInstance().log(
                    OrderManager.class,
                    "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        // The current order is read again at subscription, so it may differ from the one checked
        // above.
        return io.reactivex.Completable.fromAction(() -> {
            requests.cancelOrder(store.getCurrentOrder());
        });
    }

    public void saveOrderId(String orderId) {
        OrderIdStorage.saveOrderId(orderId);
    }

    public void setDepartureAddress(Address departureAddress) {
        this.departureAddress = departureAddress;
    }

    public void saveOrder() {
        store.saveOrder(store.getCurrentOrder());
    }

    public void removeOrderId(String orderId) {
        OrderIdStorage.removeOrderId(orderId);
    }

    public void setArrivalAddress(Address arrivalAddress) {
        this.arrivalAddress = arrivalAddress;
    }

    /**
     * The auth check runs at call time; without a token the returned Completable fails with
     * IOException and no request is made.
     */
    public io.reactivex.Completable loadOrders() {
        ErrorLogger.getInstance().log(OrderManager.class, "LOADING", "I started");

        if (!AuthManager.getInstance().hasAuthToken()) return Observable.error(new IOException()).ignoreElements();

        String activeIds, savedIds;

        // The list's string form loses its brackets, so a list printing as [5, 7] becomes "5, 7".
        activeIds = OrderIdStorage.getActiveOrderIds().toString()
                .replaceAll("[\\[\\]]", "");

        savedIds = OrderIdStorage.getSavedOrderIds().toString()
                .replaceAll("[\\[\\]]", "");

        // Active and saved ids are joined with ", ", e.g. "5, 7" and "9" give "5, 7, 9"; two empty
        // lists give ", ".
        final String ids = activeIds + ", " + savedIds;

        // The loaded list replaces the store's orders and is then dropped, so callers get only
        // completion or error.
        return Single.fromCallable(() -> orderListRequests.loadOrders(ids))
                .map(orders -> {
                    store.setOrders(orders);
                    return orders;
                })
                .ignoreElement();
    }

    /**
     * Same id list as loadOrders, but each emission both replaces the store's orders and is
     * returned read back from the store.
     */
    public Flowable<List<CurrentOrder>> fetchOrders() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            return Flowable.error(new IOException());
        }

        String activeIds, savedIds;

        activeIds = OrderIdStorage.getActiveOrderIds().toString()
                .replaceAll("[\\[\\]]", "");

        savedIds = OrderIdStorage.getSavedOrderIds().toString()
                .replaceAll("[\\[\\]]", "");

        final String ids = activeIds + ", " + savedIds;

        return orderListRequests.fetchOrders(ids)
                .map(orders -> {
                    store.setOrders(orders);
                    return store.getOrders();
                });
    }

    /**
     * Each status emission updates the payment calculator, rebuilds the current order in the
     * store, starts a photo load if needed and refreshes orderStatus.
     */
    public Flowable<CurrentOrder> fetchCurrentOrder() {
        return OrderStatusRequests.fetchStatus()
                .map(orderStatus -> {
                    // A null status leaves the store untouched and the existing current order is
                    // emitted.
                    if (orderStatus != null) {
                        PaymentManager.getInstance().getCalculator()
                                .updatePayment(orderStatus.getPaymentType(), orderStatus.getPaymentCard());

                        final String photo =
                                store.getCurrentOrder() != null &&
                                        store.getCurrentOrder().getCrew() != null ?
                                        store.getCurrentOrder().getCrew().getPhoto() :
                                        null;

                        // The order is rebuilt from the status response, so the crew photo held in
                        // photo is taken from the order that was current before this update and
                        // copied onto the new crew. Without this, every status poll would lose the
                        // photo and load it again.
                        CurrentOrder order = new CurrentOrder(orderStatus);

                        if (order.getCrew() != null)
                            order.getCrew().setPhoto(photo);

                        store.putOrder(order);
                    }

                    // Emits whatever the store now holds as current, which is the rebuilt order
                    // when a status arrived.
                    return store.getCurrentOrder();
                })
                .doOnNext(order -> {
                    // No photo load when there is no crew or the photo was already carried over
                    // from the previous order.
                    if (order.getCrew() == null) return;
                    if (order.getCrew().getPhoto() != null) return;

                    // The same width dimension is used for both width and height, giving a square
                    // image; load errors are only logged.
                    io.reactivex.disposables.Disposable disposable = CrewPhotoLoader.getInstance().loadPhoto(order.getCrew(),
                            Math.round(TaxophoneApplication.getInstance().getResources()
                                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(TaxophoneApplication.getInstance().getResources()
                                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)))
                            .subscribe(
                                    () -> {},
                                    error -> ErrorLogger.getInstance().logError(error));

                    // Held so clearDisposables can cancel photo loads still running.
                    disposables.add(disposable);
                })
                .doOnNext(order -> {
                    if (order != null) {
                        String newStatus = order.getState();

                        // A statistics event is reported only when a non-null state differs from
                        // the previous one, so repeated polls with the same state report once.
                        if (newStatus != null && !newStatus.equals(orderStatus))
                            StatisticsFacade.getInstance().reportOrderStateChange();

                        orderStatus = newStatus;

                        ErrorLogger.getInstance().log(OrderManager.class,
                                "Получены данные по статусу заказа: " + newStatus);
                    }
                });
    }

    /**
     * The request fields are read from the session and the singletons now, but the price is
     * fetched only on subscription.
     */
    public Single<PriceSurge> buildEstimateRequest() {
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.setAddresses(session.getRoutePoints());
        orderRequest.setSourceTime(DateUtils.formatDate(session.getOrderTime()));
        orderRequest.setRequirements(session.getOptions());

        orderRequest.setComment(session.getComment());

        CrewGroup group = CrewGroupRepository.getInstance().getSelectedGroup();
        // -1 stands for no selected crew group.
        orderRequest.setCrewGroup(group == null ? -1 : group.getId());
        orderRequest.setGroupSettings(GroupSettingsManager.getInstance().getSettings(group));

        orderRequest.setPaymentCard(PaymentManager.getInstance().getCalculator().getCardId());
        orderRequest.setPaymentAccount(PaymentManager.getInstance().getCalculator().getPaymentAccount());

        orderRequest.setClientData(ClientManager.getInstance().getClientData());

        return Single.fromCallable(() -> OrderPriceApi.fetchEstimate(orderRequest));
    }

    /**
     * On a true result the session's chosen crew is copied onto the current order, if one exists.
     */
    public Single<Boolean> fetchAvailability() {
        return Single.fromCallable(() -> availabilityRequests.checkAvailability())
                .doOnSuccess(result -> {
                    if (store.getCurrentOrder() != null && result)
                        store.getCurrentOrder().setCrew(session.getCrew());
                });
    }

    public String getComment() {
        return session.getComment();
    }

    /**
     * Unlike cancelOrder and completeOrder there is no null check here; the current order is read
     * when the Completable runs.
     */
    public io.reactivex.Completable acceptOrder() {
        return io.reactivex.Completable.fromAction(() -> {
            requests.acceptOrder(store.getCurrentOrder());
        });
    }

    /**
     * Without a current order the Completable fails with IOException instead of completing.
     */
    public io.reactivex.Completable completeOrder() {
        if (store.getCurrentOrder() == null)
            return Observable.error(new IOException()).ignoreElements();

        return io.reactivex.Completable.fromAction(() -> {
            requests.completeOrder(store.getCurrentOrder());
        });
    }


    public OrderSession getSession() {
        return session;
    }

    public CurrentOrder getCurrentOrder() {
        return store.getCurrentOrder();
    }

    public void clearStore() {
        store.clear();
    }

    public List<CurrentOrder> getOrders() {
        return store.getOrders();
    }

    /**
     * These counts and checks read the store's lists on each call, so they follow any loadOrders,
     * fetchOrders or clearStore call.
     */
    public int getOrderCount() {
        return store.getOrders().size();
    }

    public int getStoreHistoryCount() {
        return store.getHistory().size();
    }

    public boolean hasSingleOrder() {
        return store.getOrders().size() == 1;
    }

    public boolean hasOrders() {
        return store.getOrders().size() != 0;
    }

    /**
     * Both this and getCrewInfo return null when the session has been set to null.
     */
    public Address getDepartureRoutePoint() {
        return session != null ? session.getDeparture() : null;
    }

    public CrewInfo getCrewInfo() {
        return session != null ? session.getCrew() : null;
    }

    public boolean hasCrew() {
        return session != null &&
                session.getCrew() != null;
    }

    public boolean isCashlessEnabled() {
        return OrderSettings.isCashlessEnabled();
    }

    public boolean isAutoAcceptEnabled() {
        return OrderSettings.isAutoAcceptEnabled();
    }

    public boolean isOrdersButtonEnabled() {
        return OrderSettings.isOrdersButtonEnabled();
    }

    /**
     * Set only through setFixedPrice and read by isFixedPrice; it starts false.
     */
    private boolean fixedPrice;
}
