/*
 * Turns app actions into named Yandex Metrica events. Each public method builds a fixed event name
 * and, where it has arguments, a HashMap of attributes. Every report goes through one of three
 * private helpers that first check AnalyticsSession's reporting flag, so nothing is sent until
 * AnalyticsManager.activateMetrica has enabled it for the current session. Events with and without
 * attributes both carry the session's common city and VTM parameters, while error reports send
 * only the throwable.
 */
package ru.zenrenix.taxophone.provider.analytics.metrica;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.analytics.session.AnalyticsSession;

/**
 * Holds only static methods and no state of its own; all shared state is read from the
 * AnalyticsSession singleton on each call.
 */
public class AnalyticsEvents {

    /**
     * Merges the session's common parameters into the caller's map and then reports it. Because
     * putAll runs after the caller filled the map, the session's city and VTM replace any city or
     * VTM the caller put in: trackAppStart("A", "Moscow") with session city "Kazan" sends city
     * "Kazan". The map is changed in place, so it must be mutable; every caller here passes a
     * fresh HashMap.
     */
    private static void reportEvent (String eventName, Map<String, Object> eventAttr) {

        if (AnalyticsSession.getInstance().getReportingEnabled()) {

            eventAttr.putAll(AnalyticsSession.getInstance().getCommonParams());
            YandexMetrica.reportEvent(eventName, eventAttr);
        }
    }

    /**
     * Reports an event whose only attributes are the session's common parameters. When those were
     * never set, getCommonParams yields a map with a single space for city and VTM, so such events
     * still carry both keys.
     */
    private static void sendEvent (String eventName) {

        if (AnalyticsSession.getInstance().getReportingEnabled()) {

            YandexMetrica.reportEvent(eventName, AnalyticsSession.getInstance().getCommonParams());
        }
    }

    /**
     * Sends the throwable through Metrica's error channel under the given name. Unlike the other
     * two helpers it attaches no common parameters, and it is dropped silently while reporting is
     * disabled.
     */
    private static void reportError (String eventName, Throwable eventAttr) {

        if (AnalyticsSession.getInstance().getReportingEnabled()) {

            YandexMetrica.reportError(eventName, eventAttr);
        }
    }

    /**
     * When an error occurs in the program application
     * @param throwable
     */
    public static void trackAppError (Throwable throwable) {

        // Every application error is reported under the one name App_Error; reports differ only by
        // the throwable.
        reportError("App_Error", throwable);
    }

    /**
     * Open the crew group list
     */
    public static void trackCrewGroupOpened () {
        sendEvent("Crew_group_opened");
    }

    /**
     * Crew group selection
     */
    public static void trackCrewGroupSelected (boolean crew_group_changed, String crew_group_name) {

        // crew_group_changed goes in as a Boolean and the name as given; HashMap accepts a null
        // name as a null value.
        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("crew_group_changed", crew_group_changed);
        eventAttr.put("crew_group_name", crew_group_name);

        reportEvent("Crew_group_selected", eventAttr);
    }

    //order processing actions
    /**
     * Send order
     */
    public static void trackOrderCreate (int is_time_now,
                                         int addresses_count,
                                         int requirements_count,
                                         int is_crew_group_set, //crew_group
                                         int is_comment_set,
                                         int promo_code_used,
                                         String promo_code_value,
                                         int referral_code_used,
                                         String referral_code_value)
    {

        // Flags such as is_time_now and promo_code_used are ints rather than booleans, so they
        // reach Metrica as numbers; callers decide which values mean set or unset.
        Map<String, Object> eventAttr = new HashMap<>();

        eventAttr.put("is_time_now", is_time_now);
        eventAttr.put("addresses_count", addresses_count);
        eventAttr.put("requirements_count", requirements_count);
        eventAttr.put("is_crew_group_set", is_crew_group_set);
        eventAttr.put("is_comment_set", is_comment_set);
        eventAttr.put("promo_code_used", promo_code_used);
        eventAttr.put("promo_code_value", promo_code_value);
        eventAttr.put("referral_code_used", referral_code_used);
        eventAttr.put("referral_code_value", referral_code_value);

        reportEvent("Order_Create", eventAttr);
    }

    /**
     * Reports each order state change with the state string exactly as the caller passes it.
     */
    public static void trackOrderStateChanged (String order_state) {

        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("order_state", order_state);

        reportEvent("OrderProcessing_State_Changed", eventAttr);
    }

    public static void trackPaymentCompletion (String VTM,
                                               double bank_card_sum,
                                               double bonus_sum,
                                               double cash_sum,
                                               boolean cashless,
                                               double cashless_sum,
                                               String city,
                                               boolean client_use_bonus,
                                               boolean client_use_card,
                                               String crew_group_name)
    {
        // The VTM and city put here are overwritten in reportEvent by the session's common
        // parameters, so the values reported under those two keys are the session's, not these
        // arguments.
        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("VTM", VTM);
        eventAttr.put("bank_card_sum", bank_card_sum);
        eventAttr.put("bonus_sum", bonus_sum);
        eventAttr.put("cash_sum", cash_sum);
        eventAttr.put("cashless", cashless);
        eventAttr.put("cashless_sum", cashless_sum);
        eventAttr.put("city", city);
        eventAttr.put("client_use_bonus", client_use_bonus);
        eventAttr.put("client_use_card", client_use_card);
        eventAttr.put("crew_group_name", crew_group_name);

        reportEvent("Payment_Completion", eventAttr);
    }

    //Rate a trip by completed order
    public static void trackOrderStarred (String VTM,
                                          double bank_card_sum,
                                          double bonus_sum,
                                          double cash_sum,
                                          boolean cashless,
                                          double cashless_sum,
                                          String city,
                                          boolean client_use_bonus,
                                          boolean client_use_card,
                                          String crew_group_name,
                                          int star_count)
    {
        // Same ten payment attributes as trackPaymentCompletion plus the star rating, so reports
        // for the two events can be compared key by key; VTM and city are again replaced by the
        // session's values.
        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("VTM", VTM);
        eventAttr.put("bank_card_sum", bank_card_sum);
        eventAttr.put("bonus_sum", bonus_sum);
        eventAttr.put("cash_sum", cash_sum);
        eventAttr.put("cashless", cashless);
        eventAttr.put("cashless_sum", cashless_sum);
        eventAttr.put("city", city);
        eventAttr.put("client_use_bonus", client_use_bonus);
        eventAttr.put("client_use_card", client_use_card);
        eventAttr.put("crew_group_name", crew_group_name);
        eventAttr.put("star_count", star_count);

        reportEvent("OrderFinish_Order_Starred", eventAttr);
    }

    /**
     * Completion of an order of a partner's system client
     */
    public static void trackPartnerOrderFinished (String VTM,
                                                  double bank_card_sum,
                                                  double bonus_sum,
                                                  double cash_sum,
                                                  boolean cashless,
                                                  double cashless_sum,
                                                  String city,
                                                  boolean client_use_bonus,
                                                  boolean client_use_card,
                                                  String crew_group_name,
                                                  String partner_type)
    {
        // Same payment attribute set as trackPaymentCompletion, with partner_type added instead of
        // a rating.
        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("VTM", VTM);
        eventAttr.put("bank_card_sum", bank_card_sum);
        eventAttr.put("bonus_sum", bonus_sum);
        eventAttr.put("cash_sum", cash_sum);
        eventAttr.put("cashless", cashless);
        eventAttr.put("cashless_sum", cashless_sum);
        eventAttr.put("city", city);
        eventAttr.put("client_use_bonus", client_use_bonus);
        eventAttr.put("client_use_card", client_use_card);
        eventAttr.put("crew_group_name", crew_group_name);
        eventAttr.put("partner_type", partner_type);

        reportEvent("Partner_Order_Finished", eventAttr);
    }

    /**
     * Both arguments are replaced by the session's common parameters in reportEvent, so this
     * event's city and VTM follow setSessionParams, not what the caller passes.
     */
    public static void trackAppStart (String VTM, String city) {

        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("VTM", VTM);
        eventAttr.put("city", city);

        reportEvent("App_Start", eventAttr);
    }

    /**
     * Describes the pickup address: type and obtained_from are strings passed through as given,
     * plus whether an entrance was set.
     */
    public static void trackAddressSource (String type, String obtained_from, boolean entrance_set) {
        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("type", type);
        eventAttr.put("obtained_from", obtained_from);
        eventAttr.put("entrance_set", entrance_set);

        reportEvent("Address_Source", eventAttr);
    }

    /**
     * Destination counterpart of trackAddressSource, without the entrance flag.
     */
    public static void trackAddressDestination (String type, String obtained_from) {

        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("type", type);
        eventAttr.put("obtained_from", obtained_from);

        reportEvent("Address_Destination", eventAttr);
    }

    /**
     * An abort is reported with the common parameters only, while a cancellation also records the
     * order state at that moment.
     */
    public static void trackOrderAborted () {
        sendEvent("OrderProcessing_Order_Aborted");
    }

    public static void trackOrderCanceled (String order_state) {

        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("order_state", order_state);

        reportEvent ("OrderProcessing_Order_Canceled", eventAttr);
    }

    public static void trackAddDriverToBlackList () {
        sendEvent("Add_Driver_To_Black_List");
    }

    public static void trackAddDriverToFavoriteList () {
        sendEvent("Add_Driver_To_Favorite_List");
    }

    public static void trackCrewSelectCrewSelect () {
        sendEvent("CrewSelection_Crew_Select");
    }

    public static void trackCrewSelectInList () {
        sendEvent("CrewSelection_Crew_Select_InList");
    }

    public static void trackAddressSearchMapOpen () {
        sendEvent("AddressSearch_Map_Open");
    }

    //OrderDetails state actions
    public static void trackOrderDetailsStopsChanged () {
        // These OrderDetails events record only that a field was edited, not its new value.
        sendEvent("OrderDetails_Stops_Changed");
    }

    public static void trackOrderDetailsRequirementsChanged () {
        sendEvent("OrderDetails_Requirements_Changed");
    }

    public static void trackOrderDetailsTimeChanged () {
        sendEvent("OrderDetails_Time_Changed");
    }

    /**
     * Both flags are sent as Booleans next to the common parameters.
     */
    public static void trackPaymentMethodChanged (boolean payment_method_changed, boolean payment_method_have_order) {

        Map<String, Object> eventAttr = new HashMap<>();
        eventAttr.put("payment_method_changed", payment_method_changed);
        eventAttr.put("payment_method_have_order", payment_method_have_order);

        reportEvent("OrderDetails_Payment_Method_Changed", eventAttr);
    }

    public static void trackCrewAutoselect () {
        sendEvent("CrewSelection_Crew_Autoselect");
    }

    public static void trackPaymentDistributeShow () {
        sendEvent("Payment_Distribute_Show");
    }

    public static void trackPaymentMethodShow () {
        sendEvent("Payment_Method_Show");
    }

    /**
     * Open Order History Summary
     */
    public static void trackMenuHistoryOpen () {
        sendEvent("Menu_History_Open");
    }

    public static void trackMenuBalanceInfoOpen () {
        sendEvent("Menu_BalanceInfo_Open");
    }

    public static void trackMenuNewsOpen () {
        sendEvent("Menu_News_Open");
    }

    public static void trackMenuCityVtmSelectionOpen () {
        sendEvent("Menu_CityVTMSelection_Open");
    }

    public static void trackMenuLanguageSelectionOpen () {
        sendEvent("Menu_LanguageSelection_Open");
    }

    public static void trackMenuMyReferralCodeOpen () {
        sendEvent("Menu_My_Referral_Code_Open");
    }

    /**
     * Open a referral code entry screen
     */
    public static void trackMenuInputReferralCodeOpen () {
        sendEvent("Menu_Input_Referral_Code_Open");
    }

    /**
     * Open the information about the company
     */
    public static void trackMenuAboutCompanyOpen () {
        sendEvent("Menu_AboutCompany_Open");
    }

    public static void trackMyReferralCodeShow () {
        sendEvent("My_Referral_Code_Show");
    }

    public static void trackShareReferralCode () {
        sendEvent("Share_Referral_Code");
    }

}
