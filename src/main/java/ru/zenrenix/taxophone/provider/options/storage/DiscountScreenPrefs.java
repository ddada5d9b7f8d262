package ru.zenrenix.taxophone.provider.options.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Show time and file name are stored per selected profile. The guides flag is shared by all profiles.
 */
public class DiscountScreenPrefs {
    /**
     * Refreshed by loadProfileId before each key is built. The key getters rely on that order.
     */
    private static String profileId;

    public static void setShowTime(long time) {
        if (!loadProfileId()) {
            return;
        }

        Preferences.putLong(getShowTimeKey(), time);
    }

    public static void setFileName(String name) {
        if (!loadProfileId()) {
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
        if (loadProfileId()) {
            return Preferences.getLong(getShowTimeKey(), 0);
        }

        return 0;
    }

    public static String getFileName() {
        if (loadProfileId()) {
            return Preferences.getString(getFileNameKey());
        }

        return "";
    }

    /**
     * Without a selected profile, writes are skipped and reads return 0 or "".
     */
    private static boolean loadProfileId() {
        profileId = OrderManager.getInstance().getSelectedProfileId();
        return !TextUtils.isEmpty(profileId);
    }

    private static String getShowTimeKey() {
        return "DiscountScreenShowTime" + profileId;
    }

    private static String getFileNameKey() {
        return "DiscountScreenFileName" + profileId;
    }
}
