/*
 * Static helpers over the application's default SharedPreferences: each call fetches the store
 * from the application instance, reads with a fixed or caller-given default, and writes through an
 * editor that is applied at once, so nothing needs setting up first.
 */
package ru.zenrenix.taxophone.provider.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Общее хранилище настроек приложения (SharedPreferences). Отсутствующая строка читается как "".
 */
public class Preferences {

    private static SharedPreferences prefs() {
        // The default file: LocaleRepository reads the chosen language from it directly.
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getInstance());
    }

    public static String getString(String key) {
        // An absent key reads as "", so callers test isEmpty() rather than null.
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value but no write failure is reported.
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean isFlagSet(String key) {
        // An absent flag reads as false.
        return prefs().getBoolean(key, false);
    }

    public static void setFlag(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * Код версии установленного приложения.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for no extra package details; an unknown package name throws to the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
