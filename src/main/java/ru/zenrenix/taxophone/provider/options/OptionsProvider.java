/*
 * Answers questions about the discount screen and its guide screens. OptionsCache supplies the
 * current options URL, key, version, period and guide list. DiscountScreenPrefs holds, per
 * selected profile, when the screen was last shown and which file it showed, plus a guides-seen
 * flag. hasNewDiscounts compares the cache with the prefs to decide whether the screen should
 * appear again. Callers record what was shown through updateDiscountTime, setDiscountFileName and
 * markGuidesShown.
 */
package ru.zenrenix.taxophone.provider.options;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.options.storage.AssetUrls;
import ru.zenrenix.taxophone.provider.options.storage.DiscountScreenPrefs;
import ru.zenrenix.taxophone.provider.options.storage.OptionsCache;
import ru.zenrenix.taxophone.provider.order.OrderManager;

/**
 * Single entry point for options data. It combines the options cache, the per-profile discount screen
 * preferences and the bundled assets.
 */
public class OptionsProvider {
    private static OptionsProvider instance;

    public static OptionsProvider getInstance() {
        if (instance == null) {
            synchronized (OptionsProvider.class) {
                if (instance == null) {
                    instance = new OptionsProvider();
                }
            }
        }

        return instance;
    }

    private boolean hasCachedOptions() {
        return OptionsCache.isLoaded();
    }

    public String getGuideScreen(int index) {
        // List.get throws IndexOutOfBoundsException outside the cached list, and hasGuideScreens
        // reports whether any exist.
        return OptionsCache.getGuideScreens()
                .get(index);
    }

    public void setDiscountFileName(String url) {
        DiscountScreenPrefs.setFileName(url);
    }

    public String getOptionsUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        String profileId = OrderManager.getInstance()
                .getSelectedProfileId();
        String fileName = getFileName(url);
        // E.g. profile "42" and url "a/promo.html?x=1" give "get_options-42-promo.html".
        return "get_options-" + profileId + "-" + fileName;
    }

    public boolean shouldShowGuides() {
        return !DiscountScreenPrefs.areGuidesShown();
    }

    public String getFileName(String url) {
        // Takes the text after the last '/' up to the last '?', or to the end. E.g.
        // "a/b/c.json?v=2" gives "c.json", and "c.json" stays "c.json".
        return url.substring(url.lastIndexOf("/") + 1,
                url.lastIndexOf("?") != -1 ? url.lastIndexOf("?") : url.length());
    }

    public boolean hasGuideScreens() {
        return OptionsCache.isValid() && OptionsCache.getGuideScreens()
                .size() > 0;
    }

    public String getAssetPath(String assetName) {
        if (TextUtils.isEmpty(assetName)) {
            return "";
        }
        return "file:///android_asset/" + assetName;
    }

    public void markGuidesShown() {
        DiscountScreenPrefs.markGuidesShown();
    }

    public List<String> getGuideScreens() {
        return OptionsCache.getGuideScreens();
    }

    public boolean assetExists(String assetName) {
        final AssetManager assets = TaxophoneApplication.getInstance()
                .getAssets();
        try {
            // Lists only the asset root, so names in subfolders are not found, and an IOException
            // counts as absent.
            final List<String> assetsList = Arrays.asList(assets.list(""));
            return assetsList.contains(assetName);
        } catch (IOException ignored) {
        }

        return false;
    }

    public String getOptionsVersion() {
        return OptionsCache.getVersion();
    }

    public String getAssetName(String url) {
        return AssetUrls.getAssetName(url);
    }

    public boolean hasNewDiscounts() {
        // Clamps the period to at least one day, so a zero or negative period still waits a day.
        long discountScreenPeriodValue = Math.max(OptionsCache.getPeriodDays(), 1);

        final long lastDiscountTimeMillis = DiscountScreenPrefs.getShowTime();
        // Without a selected profile this is "" and the show time is 0, so any non-empty current
        // file counts as different and as due.
        final String savedFileName = DiscountScreenPrefs.getFileName();
        final String currentFileName = getCurrentFileName();

        final boolean isFileNameDifferent = !TextUtils.isEmpty(currentFileName) && !savedFileName
                .equals(currentFileName);
        // E.g. last shown at time T with a 3-day period: due once the current time passes T plus
        // 72 hours.
        final boolean isDue = new Date(lastDiscountTimeMillis +
                TimeUnit.DAYS.toMillis(discountScreenPeriodValue)).before(new Date());
        // && binds tighter than ||: loaded options plus either a due period with a current file,
        // or a file name changed since it was last shown.
        return OptionsCache.isLoaded() && isDue && !TextUtils.isEmpty(
                currentFileName) || OptionsCache.isLoaded() && isFileNameDifferent;
    }

    public boolean hasCurrentOptions() {
        // Needs both a loaded cache and a non-empty current URL.
        return hasCachedOptions() && !TextUtils.isEmpty(getInstance().getCurrentOptionsUrl());
    }

    public String getCurrentOptionsUrl() {
        return OptionsCache.getUrl();
    }

    public String getCurrentFileName() {
        return getFileName(OptionsCache.getUrl());
    }

    public String getCurrentOptionsKey() {
        return OptionsCache.getKey();
    }

    /**
     * When there is no selected profile, the stored time stays unchanged.
     */
    public void updateDiscountTime() {
        DiscountScreenPrefs.setShowTime(new Date().getTime());
    }
}
