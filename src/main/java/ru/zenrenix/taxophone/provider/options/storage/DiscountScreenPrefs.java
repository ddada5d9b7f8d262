package ru.zenrenix.taxophone.provider.options.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Show time and file name are stored per selected name. The guides flag is shared by all names.
 */
public class DiscountScreenPrefs {
    /**
     * Refreshed by loadSessionId before each key is built. The key getters rely on that order.
     */
    private static String sessionId;

    public static void setShowTime(long time) {
        if (!loadSessionId()) {
            return;
        }

        Preferences.putLong(getShowTimeKey(), time);
    }

    public static void setFileName(String name) {
        if (!loadSessionId()) {
            return;
        }

        Preferences.putString(getFileNameKey(), name);
    }

    public static boolean areGuidesShown() {
        return Preferences.isFlagSet("GuidesWereShown");
    }

    public static void markGuidesShown() {
        Preferences.setFlag("GuidesWereShown", true);
    }

    public static long getShowTime() {
        if (loadSessionId()) {
            return Preferences.getLong(getShowTimeKey(), 0);
        }

        return 0;
    }

    public static String getFileName() {
        if (loadSessionId()) {
            return Preferences.getString(getFileNameKey());
        }

        return "";
    }

    /**
     * Without a selected name, writes are skipped and reads return 0 or "".
     */
    private static boolean loadSessionId() {
        sessionId = OrderManager.getInstance().getSelectedName();
        return !TextUtils.isEmpty(sessionId);
    }

    private static String getShowTimeKey() {
        return "DiscountScreenShowTime" + sessionId;
    }

    private static String getFileNameKey() {
        return "DiscountScreenFileName" + sessionId;
    }
}
