package ru.zenrenix.taxophone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Даты заказа: разбор времени из ответа сервера и вывод для клиента (его же принимает сервер).
 */
public class DateUtils {
    /** The server's time format (as in the server time request). */
    private static final String SERVER_PATTERN = "yyyyMMddHHmmss";
    private static final String DISPLAY_PATTERN = "dd.MM.yyyy HH:mm";

    /**
     * null for text that is not a server time.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * "" for a null date.
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DISPLAY_PATTERN, Locale.US).format(date);
    }
}
