package ru.zenrenix.taxophone.provider.payment.data.local;

/**
 * Тарифные и платёжные настройки клиента из тех же настроек оплаты, что и {@link AppSettings};
 * ключи названы как сами настройки.
 */
public class TariffSettings {

    public static boolean isPaymentAllowed() {
        return AppSettings.flag("payment_allowed");
    }

    public static boolean isTariffAvailable() {
        return AppSettings.flag("tariff_available");
    }

    public static boolean isTariffEnabled() {
        return AppSettings.flag("tariff_enabled");
    }

    public static boolean isCrewFeatureEnabled() {
        return AppSettings.flag("crew_feature_enabled");
    }

    public static boolean isNightTariff() {
        return AppSettings.flag("night_tariff");
    }

    public static boolean isServiceEnabled() {
        return AppSettings.flag("service_enabled");
    }

    public static boolean isBonusEnabled() {
        return AppSettings.flag("bonus_enabled");
    }

    public static boolean isBankCardAllowed() {
        return AppSettings.flag("bank_card_allowed");
    }

    public static boolean isPromoAllowed() {
        return AppSettings.flag("promo_allowed");
    }

    /** Безналичная оплата со счёта доступна клиенту. */
    public static boolean isCrewAssigned() {
        return AppSettings.flag("cashless_enabled");
    }

    public static double getBaseCost() {
        return AppSettings.number("base_cost");
    }

    public static double getMaxDistance() {
        return AppSettings.number("max_distance");
    }

    public static double getMinDistance() {
        return AppSettings.number("min_distance");
    }

    /** Тариф, по которому оплачивается поездка бонусами. */
    public static String getTariffName() {
        return AppSettings.text("bonus_tariff");
    }

    public static String getCrewCategory() {
        return AppSettings.text("crew_category");
    }

    public static String getNightTariffName() {
        return AppSettings.text("night_tariff_name");
    }

    public static String getServiceName() {
        return AppSettings.text("service_name");
    }

    public static String getServiceCode() {
        return AppSettings.text("service_code");
    }

    public static String getBonusLabel() {
        return AppSettings.text("bonus_label");
    }

    public static String getPromoHint() {
        return AppSettings.text("promo_hint");
    }
}
