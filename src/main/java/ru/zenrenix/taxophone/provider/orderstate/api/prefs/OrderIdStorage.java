/*
 * Keeps three sets of order ids as string sets in the private "order_ids" preferences file. Each
 * change reads a copy of one set, adds or removes a single id and writes the set back; the list
 * getters turn a set into sorted numbers.
 */
package ru.zenrenix.taxophone.provider.orderstate.api.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Номера заказов клиента на устройстве: его заказы, заказы с отметкой «выхожу» и заказы с
 * выключенными уведомлениями.
 */
public class OrderIdStorage {
    private static final String PREFS = "order_ids";
    private static final String KEY_ACTIVE = "active";
    /**
     * The set that contains, saveOrderId and removeOrderId use is stored under "coming".
     */
    private static final String KEY_SAVED = "coming";
    private static final String KEY_MUTED = "muted";

    /**
     * Enabling removes the id from the muted set; disabling adds it.
     */
    public static void enableNotifications(long orderId) {
        edit(KEY_MUTED, String.valueOf(orderId), false);
    }

    public static void disableNotifications(long orderId) {
        edit(KEY_MUTED, String.valueOf(orderId), true);
    }

    public static void addOrderId(long orderId) {
        edit(KEY_ACTIVE, String.valueOf(orderId), true);
    }

    /**
     * Exact string match: "012" is not found when "12" was saved.
     */
    public static boolean contains(String orderId) {
        return read(KEY_SAVED).contains(orderId);
    }

    public static void saveOrderId(String orderId) {
        edit(KEY_SAVED, orderId, true);
    }

    public static void removeOrderId(String orderId) {
        edit(KEY_SAVED, orderId, false);
    }

    public static List<Long> getActiveOrderIds() {
        return toIds(read(KEY_ACTIVE));
    }

    public static List<Long> getSavedOrderIds() {
        return toIds(read(KEY_SAVED));
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> read(String key) {
        // Copied, because the set SharedPreferences returns must not be modified.
        return new HashSet<>(prefs().getStringSet(key, Collections.<String>emptySet()));
    }

    /**
     * Synchronized so that two edits in this process can't both read the old set and lose one
     * change.
     */
    private static synchronized void edit(String key, String value, boolean add) {
        Set<String> values = read(key);
        if (add) values.add(value); else values.remove(value);
        prefs().edit().putStringSet(key, values).apply();
    }

    /** Sorted numeric ids; other text is skipped. */
    private static List<Long> toIds(Set<String> values) {
        List<Long> ids = new ArrayList<>();
        for (String value : values) {
            try {
                ids.add(Long.valueOf(value));
            } catch (NumberFormatException ignored) {
                // not an order number
            }
        }
        // Sorted in numeric order: {"15", "3"} gives [3, 15].
        Collections.sort(ids);
        return ids;
    }
}
