/*
 * Reads sign-in rules from AppSettings and applies the email and phone patterns. The rules are the
 * phone mask and pattern, forced registration, fast verify, call-based codes, policy version and
 * email check mode.
 */
package ru.zenrenix.taxophone.provider.auth.data.store;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.settings.AppSettings;

public class AuthValidator {

    public static String getPhoneMask() {
        return AppSettings.getInstance().getString("phone_mask");
    }

    public static boolean isValidEmail(String email) {
        String emailRegexp = "^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$";
        Pattern pattern = Pattern.compile(emailRegexp, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isForcedRegistration() {
        return AppSettings.getInstance().getBoolean("forced_registration");
    }

    /**
     * In modes 0 and 2, and for any unexpected mode value, an email must be present and valid.
     */
    public static boolean isEmailAcceptable(String email) {
        // An empty email passes only when the check mode is 1
        if (isEmailCheckOptional()) {
            return TextUtils.isEmpty(email) || isValidEmail(email);
        } else {
            return !TextUtils.isEmpty(email) && isValidEmail(email);
        }
    }

    public static boolean isFastAuthVerifyDisabled() {
        return AppSettings.getInstance().getBoolean("fast_auth_verify_disabled");
    }

    /**
     * The whole phone must match the server pattern. With no pattern configured, every phone is
     * rejected.
     */
    public static boolean isValidPhone(String phone) {
        final String phoneRegexp = getPhoneRegexp();
        if (TextUtils.isEmpty(phoneRegexp)) {
            return false;
        } else {
            Pattern pattern = Pattern.compile(phoneRegexp, Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(phone);
            return matcher.matches();
        }
    }

    public static boolean isCallForAuthCode() {
        return AppSettings.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static int getPrivacyPolicyVersion() {
        return AppSettings.getInstance().getInt("privacy_policy_version");
    }

    /**
     * The mode comes from the email_for_sending_check setting. A value other than 0, 1 or 2 makes
     * all three mode checks false.
     */
    public static boolean isEmailCheckOff() {
        return getEmailCheckMode() == 0;
    }

    public static boolean isEmailCheckOptional() {
        return getEmailCheckMode() == 1;
    }

    public static boolean isEmailCheckRequired() {
        return getEmailCheckMode() == 2;
    }

    /**
     * Setup is needed only in mode 1 and only while the stored client email is empty.
     */
    public static boolean isEmailSetupNeeded() {
        return isEmailCheckOptional() && TextUtils.isEmpty(ClientInfoRepository.getInstance().getEmail());
    }

    public static boolean isEmailVerifyNeeded() {
        return isEmailCheckRequired() && TextUtils.isEmpty(ClientInfoRepository.getInstance().getEmail());
    }

    private static int getEmailCheckMode() {
        return AppSettings.getInstance().getInt("email_for_sending_check");
    }

    private static String getPhoneRegexp() {
        return AppSettings.getInstance().getString("phone_regexp");
    }
}
