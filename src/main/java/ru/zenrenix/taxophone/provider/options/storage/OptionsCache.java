package ru.zenrenix.taxophone.provider.options.storage;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.provider.options.OptionsProvider;

/**
 * Options of the selected profile, as bundled with the app in the asset read by OptionsJsonReader
 * (the server's reply to the options request). Every read follows the current selection. Page URLs
 * get the name of a bundled asset appended by AssetUrls.
 */
public class OptionsCache {

    /**
     * Options count as loaded when they carry a version.
     */
    public static boolean isLoaded() {
        return !TextUtils.isEmpty(getVersion());
    }

    public static boolean isValid() {
        return isLoaded();
    }

    public static List<String> getGuideScreens() {
        return AssetUrls.resolveAssetUrls(OptionsJsonReader.getScreenUrls("guide_screens"));
    }

    public static String getVersion() {
        return OptionsJsonReader.getOptionValue("version");
    }

    /**
     * Days between two shows of the discounts page; 0 when absent or not a number.
     */
    public static long getPeriodDays() {
        try {
            return Long.parseLong(OptionsJsonReader.getOptionValue("discounts_period"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The discounts page.
     */
    public static String getUrl() {
        return AssetUrls.getOptionAssetUrl(OptionsJsonReader.getOptionValue("discounts_url"),
                "discounts_url");
    }

    public static String getKey() {
        return OptionsProvider.getInstance().getOptionsUrl(getUrl());
    }
}
