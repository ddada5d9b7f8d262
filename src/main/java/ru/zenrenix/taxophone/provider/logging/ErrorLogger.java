/*
 * Writes to Android's Log. Errors go out at error level under one fixed tag, with their stack
 * trace. Messages go out at info level, tagged with the source class's simple name.
 */
package ru.zenrenix.taxophone.provider.logging;

import android.util.Log;

/**
 * Журнал ошибок и событий приложения, пишет в системный лог.
 */
public class ErrorLogger {

    private static final String TAG = "Taxophone";

    private static ErrorLogger instance;

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    public void logError(Throwable error) {
        // String.valueOf gives the throwable's toString, or "null" for a null error.
        Log.e(TAG, String.valueOf(error), error);
    }

    public void log(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public void log(Class<?> source, String tag, String message) {
        // For tag "geo" and message "ok" the line reads "geo: ok".
        Log.i(source.getSimpleName(), tag + ": " + message);
    }
}
