/*
 * Returns the about-app text stored under the about_app settings key.
 */
package ru.zenrenix.taxophone.provider.appinfo;

import ru.zenrenix.taxophone.provider.settings.AppSettings;

public class AboutProvider {
    public static String getAboutText() {
        return AppSettings.getInstance().getString("about_app");
    }
}
