/*
 * Returns an id for this install. On the first call with nothing stored, a random UUID is made and
 * saved under AppId. Later calls return the same value.
 */
package ru.zenrenix.taxophone.provider.startup.identity;

import android.text.TextUtils;

import java.util.UUID;

import ru.zenrenix.taxophone.provider.prefs.Preferences;

public class AppIdProvider {

    public static String getAppId(){
        String appId = Preferences.getString("AppId");
        if (TextUtils.isEmpty(appId)) {
            appId = generateAppId();
            saveAppId(appId);
        }

        return appId;
    }

    private static void saveAppId(String appId){
        Preferences.putString("AppId", appId);
    }

    private static String generateAppId(){
        return UUID.randomUUID().toString();
    }
}
