package ru.zenrenix.taxophone.provider.search;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.geocoding.model.ParsedQuery;

/**
 * Разбор введённого текста адреса вида "Город, улица дом", например "Тестоград, Ленина 5а".
 */
public class QueryParser {

    // Номер дома — последнее слово, начинающееся с цифры: "5", "12а", "7/2", "д.5".
    private static final Pattern HOUSE = Pattern.compile("(?:^|[\\s,]+)(?:д\\.?\\s*)?(\\d+[\\p{L}]?(?:/\\d+)?)\\s*$");

    /**
     * Город — первая часть текста до запятой, если в ней нет цифр, а дальше есть ещё слова.
     * Иначе null.
     */
    public static String extractCity(String query) {
        if (query == null) {
            return null;
        }
        int comma = query.indexOf(',');
        if (comma <= 0) {
            return null;
        }
        String city = query.substring(0, comma).trim();
        String rest = query.substring(comma + 1);
        if (city.isEmpty() || city.matches(".*\\d.*") || !rest.matches("(?s).*\\p{L}{2,}.*")) {
            return null;
        }
        return city;
    }

    /** Возвращает текст с городом впереди: "Город, текст"; город, уже входящий в текст, не повторяется. */
    public static String buildQuery(String text, String city) {
        if (TextUtils.isEmpty(city)) {
            return text;
        }
        if (TextUtils.isEmpty(text)) {
            return city;
        }
        if (text.toLowerCase().contains(city.toLowerCase())) {
            return text;
        }
        return city + ", " + text;
    }

    public static ParsedQuery parse(String query) {
        String city = extractCity(query);
        String rest = query == null ? "" : (city == null ? query : query.substring(query.indexOf(',') + 1));
        return new ParsedQuery(city, extractStreet(rest), extractHouseNumber(rest));
    }

    /** Номер дома в конце текста или null. */
    public static String extractHouseNumber(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HOUSE.matcher(text.trim());
        // Одно лишь число — это ещё не адрес с домом (например, "8" из "8 Марта").
        if (!matcher.find() || matcher.start() == 0) {
            return null;
        }
        return matcher.group(1);
    }

    /** Улица: текст без номера дома; из перечня через запятую берётся последняя часть. */
    public static String extractStreet(String text) {
        if (text == null) {
            return null;
        }
        String street = text.trim();
        Matcher matcher = HOUSE.matcher(street);
        if (matcher.find() && matcher.start() > 0) {
            street = street.substring(0, matcher.start());
        }
        String[] parts = street.split(",");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].trim().isEmpty()) {
                return parts[i].trim();
            }
        }
        return "";
    }
}
