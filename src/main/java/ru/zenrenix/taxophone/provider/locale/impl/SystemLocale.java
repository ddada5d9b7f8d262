/*
 * Returns the device-wide language code from system resources, ignoring the app's chosen language.
 */
package ru.zenrenix.taxophone.provider.locale.impl;

import android.content.res.Resources;

public class SystemLocale {
    @SuppressWarnings("deprecation")
    public static String getLanguage() {
        return Resources.getSystem()
                .getConfiguration().locale.getLanguage();
    }
}
