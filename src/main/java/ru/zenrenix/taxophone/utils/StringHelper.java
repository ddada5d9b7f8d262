package ru.zenrenix.taxophone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Phone number helpers.
 */
public class StringHelper {
    /**
     * Splits a list of phone numbers separated by commas or semicolons. The result has at least one
     * element; it is empty when there is no number.
     */
    public static String[] splitPhones(String phones) {
        if (phones == null) {
            return new String[]{""};
        }
        String[] result = phones.split("[,;]");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result.length > 0 ? result : new String[]{""};
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
