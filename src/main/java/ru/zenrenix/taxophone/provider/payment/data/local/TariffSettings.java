/*
 * Reads client tariff and payment options from the settings object that PaymentSettings loads and
 * saves, one key per accessor. Through PaymentSettings.flag, text and number, a missing or
 * JSON-null key gives false, an empty string or 0. So every value has a default until the server
 * has sent its settings with the card list.
 */
package ru.zenrenix.taxophone.provider.payment.data.local;

/**
 * Тарифные и платёжные настройки клиента из тех же настроек оплаты, что и {@link PaymentSettings};
 * ключи названы как сами настройки.
 */
public class TariffSettings {

    /**
     * The value is looked up on every call, so a newer object saved by PaymentSettings.save takes
     * effect at once.
     */
    public static boolean isPaymentAllowed() {
        return PaymentSettings.flag("payment_allowed");
    }

    public static boolean isTariffAvailable() {
        return PaymentSettings.flag("tariff_available");
    }

    public static boolean isTariffEnabled() {
        return PaymentSettings.flag("tariff_enabled");
    }

    public static boolean isCrewFeatureEnabled() {
        return PaymentSettings.flag("crew_feature_enabled");
    }

    public static boolean isNightTariff() {
        return PaymentSettings.flag("night_tariff");
    }

    public static boolean isServiceEnabled() {
        return PaymentSettings.flag("service_enabled");
    }

    public static boolean isBonusEnabled() {
        return PaymentSettings.flag("bonus_enabled");
    }

    public static boolean isBankCardAllowed() {
        return PaymentSettings.flag("bank_card_allowed");
    }

    public static boolean isPromoAllowed() {
        return PaymentSettings.flag("promo_allowed");
    }

    /** Безналичная оплата со счёта доступна клиенту. */
    public static boolean isCashlessEnabled() {
        return PaymentSettings.flag("cashless_enabled");
    }

    /**
     * Numbers are returned as double without rounding; a key absent from the settings gives 0.
     */
    public static double getBaseCost() {
        return PaymentSettings.number("base_cost");
    }

    public static double getMaxDistance() {
        return PaymentSettings.number("max_distance");
    }

    public static double getMinDistance() {
        return PaymentSettings.number("min_distance");
    }

    /** Тариф, по которому оплачивается поездка бонусами. */
    public static String getBonusTariff() {
        // Text is returned as the server sent it; a missing key gives an empty string, not null.
        return PaymentSettings.text("bonus_tariff");
    }

    public static String getCrewCategory() {
        return PaymentSettings.text("crew_category");
    }

    public static String getNightTariffName() {
        return PaymentSettings.text("night_tariff_name");
    }

    public static String getServiceName() {
        return PaymentSettings.text("service_name");
    }

    public static String getServiceCode() {
        return PaymentSettings.text("service_code");
    }

    public static String getBonusLabel() {
        return PaymentSettings.text("bonus_label");
    }

    public static String getPromoHint() {
        return PaymentSettings.text("promo_hint");
    }
}
