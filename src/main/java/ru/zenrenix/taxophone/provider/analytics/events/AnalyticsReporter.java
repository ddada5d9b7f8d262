/*
 * Turns current app state into analytics events. Each method reads what it needs from the client,
 * order, payment, crew-group, cost and cashless singletons at call time and passes plain values to
 * AnalyticsEvents or AnalyticsManager; many only forward to one event and send no data. Missing
 * state maps to defaults instead of failing: empty strings for phone, city and group, "new" for an
 * absent order, and an early return where an address, session or token is required. The event a
 * method sends often differs from what its name suggests, so read the body before relying on the
 * name.
 */
package ru.zenrenix.taxophone.provider.analytics.events;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.analytics.metrica.AnalyticsEvents;
import ru.zenrenix.taxophone.provider.analytics.metrica.AnalyticsManager;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.client.ClientManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;
import ru.zenrenix.taxophone.provider.cost.CostRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;

public class AnalyticsReporter {

    /**
     * Forwards to the language-selection menu event with no parameters, like the other one-line
     * methods in this class.
     */
    public static void reportAppLaunch() {
        AnalyticsEvents.trackMenuLanguageSelectionOpen();
    }

    public static void reportAppResume() {
        AnalyticsEvents.trackMenuMyReferralCodeOpen();
    }

    public static void reportAppPause() {
        AnalyticsEvents.trackMenuAboutCompanyOpen();
    }

    public static void reportAppStop() {
        AnalyticsEvents.trackMenuInputReferralCodeOpen();
    }

    public static void reportScreenOpened() {
        AnalyticsEvents.trackMyReferralCodeShow();
    }

    public static void reportScreenClosed() {
        AnalyticsEvents.trackShareReferralCode();
    }

    /**
     * Maps the active search mode to the short label sent as the address provider; any mode
     * outside the five listed cases gives "unrecognized".
     */
    private static String currentProviderName() {
        String name;
        switch (AddressSearchProvider.getInstance().getSearchMode()) {
            case GOOGLE: {
                name = "google";
                break;
            }

            case DOUBLE_GIS: {
                name = "2gis";
                break;
            }

            case TAXI_MASTER: {
                name = "tm";
                break;
            }

            case LOCAL: {
                name = "local_db";
                break;
            }

            case YANDEX: {
                name = "yandex";
                break;
            }

            default: {
                name = "unrecognized";
            }
        }

        return name;
    }

    /**
     * The phone comes from the selected client profile and the city name from the current city.
     * Each stays an empty string when its source is null, so a missing profile or city does not
     * stop the app-start event.
     */
    public static void reportDriverProfile() {
        String cphone = "";
        ClientProfile order = ClientManager.getInstance().findSelectedOrder();
        if (null != order) {
            cphone = order.getPhone();
        }

        String cityname = "";
        City city = ClientManager.getInstance().getCurrentItem();
        if (city != null) {
            cityname = city.getName();
        }

        AnalyticsEvents.trackAppStart(cphone, cityname);
    }

    /**
     * Sends the order-starred event with the client phone, city, selected group name, the
     * calculator's price, distance, duration and discount, its surge, cashless and prepay flags,
     * and the given code. The calculator is fetched again for each value, so every value reflects
     * its state at this call.
     */
    public static void reportOrderStatusCode(int code) {
        String cphone = "";
        ClientProfile order = ClientManager.getInstance().findSelectedOrder();
        if (null != order) {
            cphone = order.getPhone();
        }

        String cityname = "";
        City city = ClientManager.getInstance().getCurrentItem();
        if (city != null) {
            cityname = city.getName();
        }

        String group = "";
        CrewGroup crewGroup = CrewGroupRepository.getInstance().getSelectedGroup();
        if (crewGroup != null) {
            group = crewGroup.getName();
        }

        boolean surge = PaymentManager.getInstance().getCalculator().isSurge();
        boolean cashless = PaymentManager.getInstance().getCalculator().isCashless();
        boolean prepay = PaymentManager.getInstance().getCalculator().isPrepay();

        AnalyticsEvents.trackOrderStarred(cphone,
                PaymentManager.getInstance().getCalculator().getPrice(),
                PaymentManager.getInstance().getCalculator().getDistance(),
                PaymentManager.getInstance().getCalculator().getDuration(),
                surge,
                PaymentManager.getInstance().getCalculator().getDiscount(),
                cityname,
                cashless,
                prepay,
                group, code);
    }

    /**
     * Stores the pair as session parameters instead of sending a separate event.
     */
    public static void reportEvent(String key, String value) {
        AnalyticsManager.setSessionParams(key, value);
    }

    public static void reportException(Throwable exception) {
        AnalyticsEvents.trackAppError(exception);
    }

    /**
     * Activates the analytics backend with the catalog. StatisticsFacade.reportData follows this
     * with the Facebook setup.
     */
    public static void reportData(OrderCatalog context) {
        AnalyticsManager.activateMetrica(context);
    }

    /**
     * Without a selected crew group nothing is sent; otherwise the connection flag goes out with
     * the group name.
     */
    public static void reportNetworkState(boolean isConnected) {
        CrewGroup crewGroup = CrewGroupRepository.getInstance().getSelectedGroup();
        if (crewGroup != null) {
            AnalyticsEvents.trackCrewGroupSelected(isConnected, crewGroup.getName());
        }
    }

    public static void reportOrderCreated() {
        AnalyticsEvents.trackAddressSearchMapOpen();
    }

    public static void reportShiftToggle(boolean isOn) {
        // Pairs the given flag with whether OrderManager currently holds an order.
        AnalyticsEvents.trackPaymentMethodChanged(isOn, OrderManager.getInstance().hasOrder());
    }

    public static void reportOrderAccepted() {
        OrderSession session = OrderManager.getInstance().getSession();
        // Uses the departure point of the current session; with no session or no departure, no
        // event is sent.
        Address current = null == session ? null : session.getDeparture();
        if (null == current) {
            return;
        }

        String addressNote = current.getNote();
        boolean isKnownCity = false;
        // isKnownCity is true only when the departure has a non-empty city.
        if (!TextUtils.isEmpty(current.getCity())) {
            isKnownCity = true;
        }

        AnalyticsEvents.trackAddressSource(currentProviderName(), addressNote, isKnownCity);
    }

    public static void reportOrderStarted() {
        OrderSession session = OrderManager.getInstance().getSession();
        // Same as reportOrderAccepted but for the arrival point, and without the city flag.
        Address current = null == session ? null : session.getArrival();
        if (null == current) {
            return;
        }

        String addressNote = current.getNote();
        AnalyticsEvents.trackAddressDestination(currentProviderName(), addressNote);
    }

    public static void reportLongTrip() {
        OrderSession session = OrderManager.getInstance().getSession();
        if (session == null) {
            return;
        }

        // Departure plus arrival make 2 points, so a third point, an intermediate stop, is the
        // first count that triggers the event.
        if (session.getPointCount() > 2) {
            AnalyticsEvents.trackOrderDetailsStopsChanged();
        }
    }

    public static void reportOrderArrived() {
        AnalyticsEvents.trackOrderDetailsTimeChanged();
    }

    public static void reportOrderRated() {
        AnalyticsEvents.trackCrewGroupOpened();
    }

    public static void reportOrderCompleted() {
        AnalyticsEvents.trackOrderDetailsRequirementsChanged();
    }

    public static void reportOrderPaid() {
        AnalyticsEvents.trackCrewSelectCrewSelect();
    }

    public static void reportOrderNoShow() {
        AnalyticsEvents.trackCrewSelectInList();
    }

    public static void reportOrderDelayed() {
        AnalyticsEvents.trackCrewAutoselect();
    }

    public static void reportOrderStateChange() {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        // An absent current order is reported as "new".
        String state = "new";

        if (order != null) {
            state = order.getState();
        }

        // The finished state is skipped here so that only reportOrderFinished sends it, and it is
        // not reported twice.
        if ("finished".equals(state)) {
            return;
        }

        AnalyticsEvents.trackOrderStateChanged(state);
    }

    public static void reportOrderFinished() {
        AnalyticsEvents.trackOrderStateChanged("finished");
    }

    public static void reportDriverStatus() {
        OrderSession session = OrderManager.getInstance().getSession();
        if (null == session) {
            return;
        }

        // Needs a session. Flags are encoded as 1 or 0: first 1 while the session is not
        // completed, then the point count and the number of costs, whether a group is selected,
        // whether the comment is non-empty, whether a promo code is applied followed by that code,
        // and whether a referral code was used followed by the code used.
        AnalyticsEvents.trackOrderCreate(session.isCompleted() ? 0 : 1,
                session.getPointCount(),
                CostRepository.getInstance().getCosts().size(),
                CrewGroupRepository.getInstance().getSelectedGroup() != null ? 1 : 0,
                !TextUtils.isEmpty(session.getComment()) ? 1 : 0,
                CashlessManager.getInstance().isPromoCodeApplied() ? 1 : 0,
                CashlessManager.getInstance().getPromoCode(),
                CashlessManager.getInstance().isReferralCodeUsed() ? 1 : 0,
                CashlessManager.getInstance().getUsedCode());
    }

    public static void reportOrderStateUpdate() {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        String orderState = "new";

        if (null != order) {
            orderState = order.getState();
        }

        // Unlike reportOrderStateChange there is no filter here: any state, finished included,
        // goes to the cancel event, and "new" is used when there is no order.
        AnalyticsEvents.trackOrderCanceled(orderState);
    }

    public static void reportDriverLocation() {
        AnalyticsEvents.trackOrderAborted();
    }

    public static void reportSearchState() {
        String cphone = "";
        ClientProfile order = ClientManager.getInstance().findSelectedOrder();
        if (null != order) {
            cphone = order.getPhone();
        }

        String cityname = "";
        City city = ClientManager.getInstance().getCurrentItem();
        if (city != null) {
            cityname = city.getName();
        }

        String group = "";
        CrewGroup crewGroup = CrewGroupRepository.getInstance().getSelectedGroup();
        if (crewGroup != null) {
            group = crewGroup.getName();
        }

        boolean surge = PaymentManager.getInstance().getCalculator().isSurge();
        boolean cashless = PaymentManager.getInstance().getCalculator().isCashless();
        boolean prepay = PaymentManager.getInstance().getCalculator().isPrepay();

        // Gathers the same data as reportOrderStatusCode, minus the code, and sends it as the
        // payment-completion event.
        AnalyticsEvents.trackPaymentCompletion(cphone,
                PaymentManager.getInstance().getCalculator().getPrice(),
                PaymentManager.getInstance().getCalculator().getDistance(),
                PaymentManager.getInstance().getCalculator().getDuration(),
                surge,
                PaymentManager.getInstance().getCalculator().getDiscount(),
                cityname,
                cashless,
                prepay,
                group);
    }

    public static void reportOfferReceived() {
        String token = CashlessManager.getInstance().getToken();
        // Nothing is sent without a non-empty cashless token; otherwise the same client, city,
        // group and fare data go out with the token.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        String cphone = "";
        ClientProfile order = ClientManager.getInstance().findSelectedOrder();
        if (null != order) {
            cphone = order.getPhone();
        }

        String cityname = "";
        City city = ClientManager.getInstance().getCurrentItem();
        if (city != null) {
            cityname = city.getName();
        }

        String group = "";
        CrewGroup crewGroup = CrewGroupRepository.getInstance().getSelectedGroup();
        if (crewGroup != null) {
            group = crewGroup.getName();
        }

        boolean surge = PaymentManager.getInstance().getCalculator().isSurge();
        boolean cashless = PaymentManager.getInstance().getCalculator().isCashless();
        boolean prepay = PaymentManager.getInstance().getCalculator().isPrepay();

        AnalyticsEvents.trackPartnerOrderFinished(cphone,
                PaymentManager.getInstance().getCalculator().getPrice(),
                PaymentManager.getInstance().getCalculator().getDistance(),
                PaymentManager.getInstance().getCalculator().getDuration(),
                surge,
                PaymentManager.getInstance().getCalculator().getDiscount(),
                cityname,
                cashless,
                prepay,
                group,
                token);
    }

    public static void reportOfferAccepted() {
        AnalyticsEvents.trackAddDriverToBlackList();
    }

    public static void reportOfferRejected() {
        AnalyticsEvents.trackAddDriverToFavoriteList();
    }

    public static void reportOfferExpired() {
        AnalyticsEvents.trackPaymentDistributeShow();
    }

    public static void reportQueueEntered() {
        AnalyticsEvents.trackPaymentMethodShow();
    }

    public static void reportQueueLeft() {
        AnalyticsEvents.trackMenuHistoryOpen();
    }

    public static void reportMapOpened() {
        AnalyticsEvents.trackMenuBalanceInfoOpen();
    }

    public static void reportMapClosed() {
        AnalyticsEvents.trackMenuNewsOpen();
    }

    /**
     * Forwards to the city-selection menu event.
     */
    public static void reportSettingsChanged() {
        AnalyticsEvents.trackMenuCityVtmSelectionOpen();
    }
}
