package ru.zenrenix.taxophone.provider.search;

import ru.zenrenix.taxophone.provider.settings.AppSettings;

/**
 * Настройки геокодирования из серверных настроек (AppSettings). Для отсутствующих числовых
 * значений берутся значения по умолчанию.
 */
public class GeocodingConfig {

    /** Код режима поиска, см. AddressSearchProvider.SearchMode (0 — Яндекс). */
    public static int getSearchModeCode() {
        return AppSettings.getInstance().getInt("geocoding_mode");
    }

    public static int getSearchLimit() {
        return positive(AppSettings.getInstance().getInt("geocoding_search_limit"), 5);
    }

    public static int getDoubleGisLimit() {
        return positive(AppSettings.getInstance().getInt("geocoding_2gis_limit"), 10);
    }

    /** Отбрасывать ли результаты, не являющиеся адресами (см. AddressFilter.filter). */
    public static boolean isFilterEnabled() {
        return AppSettings.getInstance().getBoolean("geocoding_filter_enabled");
    }

    /** Ключ Яндекс-геокодера. */
    public static String getApiKey() {
        return AppSettings.getInstance().getString("geocoding_yandex_key");
    }

    /** Ключ 2ГИС. */
    public static String getDoubleGisApiKey() {
        return AppSettings.getInstance().getString("geocoding_2gis_key");
    }

    public static String getDefaultRegion() {
        return AppSettings.getInstance().getString("geocoding_default_region");
    }

    /** Радиус поиска ближайших адресов, м. */
    public static double getNearbyRadius() {
        return positive(AppSettings.getInstance().getInt("geocoding_nearby_radius"), 300);
    }

    public static int getMinQueryLength() {
        return positive(AppSettings.getInstance().getInt("geocoding_min_query_length"), 3);
    }

    /** Найденный по пину адрес дальше этого расстояния (м) получает координаты пина. */
    public static double getDistanceThreshold() {
        return positive(AppSettings.getInstance().getInt("geocoding_distance_threshold"), 100);
    }

    private static int positive(int value, int defaultValue) {
        return value > 0 ? value : defaultValue;
    }
}
