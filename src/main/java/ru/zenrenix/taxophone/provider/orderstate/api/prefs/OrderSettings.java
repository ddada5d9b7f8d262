/*
 * Exposes the service's ordering settings as static getters, each a single read of one named key
 * from AppSettings, with no caching here. Most are booleans read through flag; the order time is
 * parsed from text and the tariff id is read as an int. Several method names differ from their
 * keys, so the key string, not the name, decides which setting is read.
 */
package ru.zenrenix.taxophone.provider.orderstate.api.prefs;

import java.util.Date;

import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Настройки оформления заказа, заданные сервером такси (из настроек службы).
 */
public class OrderSettings {

    /**
     * Shared by all the boolean getters; the result is whatever AppSettings.getBoolean returns for
     * the key.
     */
    private static boolean flag(String key) {
        return AppSettings.getInstance().getBoolean(key);
    }

    public static boolean isRouteRequired() {
        return flag("route_required");
    }

    public static boolean isPriceVisible() {
        return flag("show_price");
    }

    public static boolean isTariffAvailable() {
        return flag("tariff_available");
    }

    public static boolean isDiscountEnabled() {
        return flag("discount_enabled");
    }

    public static boolean isPrepayEnabled() {
        return flag("prepay_enabled");
    }

    public static boolean isCallAllowed() {
        return flag("call_allowed");
    }

    public static boolean isSmsAllowed() {
        return flag("sms_allowed");
    }

    public static boolean isDepartureEnabled() {
        return flag("departure_required");
    }

    public static boolean isArrivalEnabled() {
        return flag("arrival_check");
    }

    public static boolean isArrivalBeforeEnabled() {
        return flag("arrival_any");
    }

    public static boolean isArrivalAddressUsed() {
        return flag("arrival_used");
    }

    public static boolean isRoutePointCheckEnabled() {
        return flag("route_point_check");
    }

    public static boolean isCallCenterEnabled() {
        return flag("call_center_enabled");
    }

    public static boolean isPrecheckEnabled() {
        return flag("precheck_enabled");
    }

    public static boolean isNightTariff() {
        return flag("night_tariff");
    }

    public static boolean isSoundEnabled() {
        return flag("sound_enabled");
    }

    public static boolean isCashlessEnabled() {
        return flag("cashless_enabled");
    }

    public static boolean isAutoAcceptEnabled() {
        return flag("auto_accept");
    }

    public static boolean isOrdersButtonEnabled() {
        return flag("orders_button_enabled");
    }

    /**
     * The order time the service proposes, null when it proposes none.
     */
    public static Date getOrderDateTime() {
        // The stored text goes through DateUtils.parseDate, and the setting is read anew on each
        // call.
        return DateUtils.parseDate(AppSettings.getInstance().getString("order_date_time"));
    }

    /**
     * Read with AppSettings.getInt; the value for a missing key is decided there.
     */
    public static int getTariffId() {
        return AppSettings.getInstance().getInt("tariff_id");
    }
}
