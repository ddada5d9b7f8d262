package ru.zenrenix.taxophone.provider.payment.data.local;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Настройки оплаты картами, которые сервер присылает вместе со списком карт. Хранятся между
 * запусками; пока их нет, флаги ложны, строки пусты, числа равны нулю.
 */
public class PaymentSettings {

    private static final String KEY_SETTINGS = "crew2_payment_settings";

    private static JsonObject settings;

    public static synchronized void save(JsonObject value) {
        settings = value;
        Preferences.putString(KEY_SETTINGS, value.toString());
    }

    private static synchronized JsonElement get(String key) {
        if (settings == null) {
            String saved = Preferences.getString(KEY_SETTINGS);
            settings = saved.isEmpty() ? new JsonObject() : new JsonParser().parse(saved).getAsJsonObject();
        }
        JsonElement value = settings.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    static boolean flag(String key) {
        JsonElement value = get(key);
        return value != null && value.getAsBoolean();
    }

    static String text(String key) {
        JsonElement value = get(key);
        return value != null ? value.getAsString() : "";
    }

    static double number(String key) {
        JsonElement value = get(key);
        return value != null ? value.getAsDouble() : 0;
    }

    public static boolean isTariffRequired() {
        return flag("tariff_required");
    }

    public static boolean isPriceCalcDisabled() {
        return flag("price_calc_disabled");
    }

    /** Оплата картами включена: показываются карты и строка добавления. */
    public static boolean isCardsEnabled() {
        return flag("cards_enabled");
    }

    /** Перед привязкой карты нужно принять соглашение. */
    public static boolean isAgreementRequired() {
        return flag("agreement_required");
    }

    /** Способ привязки карты: "webform" (страница банка) или "application" (форма в приложении). */
    public static String getMode() {
        return text("card_mode");
    }

    /** Комиссия за оплату картой, как её показывать. */
    public static String getCardCommission() {
        return text("card_commission");
    }

    /** Текст ссылки на соглашение. */
    public static String getAgreementLink() {
        return text("agreement_link");
    }

    public static String getDistanceUnit() {
        return text("distance_unit");
    }

    /** Шаблон суммы для String.format, например "%.0f ₽". */
    public static String getCurrencyFormat() {
        return text("currency_format");
    }

    public static String getTimeUnit() {
        return text("time_unit");
    }

    /** Сколько карт можно привязать; 0 — без ограничения. */
    public static int getMaxCardCount() {
        return (int) number("max_cards");
    }
}
