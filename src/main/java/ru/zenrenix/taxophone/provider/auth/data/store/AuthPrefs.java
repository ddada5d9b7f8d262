/*
 * Provides static accessors for sign-in values kept in Preferences: token, user name, phone, last
 * SMS request time, the accepted privacy policy version and the app version at which the email
 * alert was last shown. Each getter reads the stored value at call time, so values that AuthApi
 * writes are seen at once by AuthManager.
 */
package ru.zenrenix.taxophone.provider.auth.data.store;

import android.content.pm.PackageManager;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

public class AuthPrefs {

    private static final String AUTH_TOKEN_KEY = "AuthToken";
    private static final String USER_NAME_KEY = "UserName";
    private static final String PHONE_NUMBER = "PhoneNumber";
    private static final String LAST_SMS_REQUEST_TIME = "LastSmsRequestTime";
    private static final String PRIVACY_POLICY_VERSION = "PrivacyPolicyVersion";
    private static final String EMAIL_INFORMING_ALERT_FOR_VERSION = "EmailInformingAlertForVersion";

    public static void setAuthToken(String authToken) {
        Preferences.putString(AUTH_TOKEN_KEY, authToken);
    }

    public static String getAuthToken() {
        return Preferences.getString(AUTH_TOKEN_KEY);
    }

    public static void setUserName(String userName) {
        Preferences.putString(USER_NAME_KEY, userName);
    }

    public static String getUserName() {
        return Preferences.getString(USER_NAME_KEY);
    }

    public static void setPhoneNumber(String phoneNumber) {
        Preferences.putString(PHONE_NUMBER, phoneNumber);
    }

    public static String getPhoneNumber() {
        return Preferences.getString(PHONE_NUMBER);
    }

    public static void setLastSmsRequestTime(Date lastSmsRequestTime) {
        Preferences.putLong(LAST_SMS_REQUEST_TIME, lastSmsRequestTime.getTime());
    }

    public static Date getLastSmsRequestTime() {
        // -1 marks an unset time, so this returns null until a time has been saved.
        long timestamp = Preferences.getLong(LAST_SMS_REQUEST_TIME, -1);
        return timestamp != -1 ? new Date(timestamp) : null;
    }

    public static int getPrivacyPolicyVersion() {
        return Preferences.getInt(PRIVACY_POLICY_VERSION, 0);
    }

    public static void setPrivacyPolicyVersion(int version) {
        Preferences.putInt(PRIVACY_POLICY_VERSION, version);
    }

    /**
     * Stores the current app version code. If the version lookup fails, this method throws a
     * RuntimeException, while shouldShowEmailInformingAlert treats the same failure as false.
     */
    public static void saveEmailInformingAlertVersion() {
        try {
            Preferences.putInt(EMAIL_INFORMING_ALERT_FOR_VERSION,
                    Preferences.getVersionCode(TaxophoneApplication.getInstance()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * The alert shows once per version. With nothing stored the version reads 0, so any positive
     * version code shows it. After 42 is saved, it stays hidden until the version code exceeds 42.
     */
    public static boolean shouldShowEmailInformingAlert() {
        try {
            return Preferences.getVersionCode(TaxophoneApplication.getInstance()) > getEmailInformingAlertVersion();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Removing the key brings back the 0 default, so the alert is due again.
     */
    public static void clearEmailInformingAlertVersion() {
        Preferences.remove(EMAIL_INFORMING_ALERT_FOR_VERSION);
    }

    private static int getEmailInformingAlertVersion() {
        return Preferences.getInt(EMAIL_INFORMING_ALERT_FOR_VERSION, 0);
    }
}
