/*
 * Stores, resolves and applies the user's language choice. The choice is saved under
 * "SelectedLanguageCode" as a language code or the marker "system". An empty value or "system"
 * falls back to the device language, and then to the defaultLocale resource when that language is
 * not supported. applyLocale builds a context configured for the resolved code and also sets the
 * JVM default locale. Options carry a type: SYSTEM follows the device, DEFAULT matches the
 * defaultLocale resource, and USUAL covers the rest.
 */
package ru.zenrenix.taxophone.provider.locale.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.model.LocaleComparator;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

public class LocaleRepository {
    /**
     * Fixed set of offered codes. It also decides the device-language fallback in getLocaleCode
     * and LocaleManager's unsupported check.
     */
    public static final List<String> supportedLanguages = Arrays.asList("ar", "az", "de", "en", "ky",
            "lt", "ru", "sr", "uk", "uz");

    private Context wrapContext(Context context, String languageCode) {
        return createLocalizedContext(context, languageCode);
    }

    private LocaleOption createLocaleOption(String localeCode) {
        // Returns null for an empty code, and isCurrentLocale treats a null saved option as no
        // match.
        if (TextUtils.isEmpty(localeCode)) {
            return null;
        }

        final LocaleOption.LocaleType type = getOptionType(localeCode);
        return new LocaleOption(localeCode, type);
    }

    private static Context createLocalizedContext(Context context, String languageCode) {
        final Locale locale = new Locale(languageCode);
        // Changes the process-wide default locale as a side effect, so Locale.getDefault follows
        // the last applied language.
        Locale.setDefault(locale);

        final Resources res = context.getResources();
        // Copies the current configuration so that only the locale differs in the new context.
        final Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);

        return context.createConfigurationContext(config);
    }

    private LocaleOption.LocaleType getOptionType(String localeCode) {
        if (localeCode.equals(getDefaultLocaleCode())) {
            return LocaleOption.LocaleType.DEFAULT;
        }
        return LocaleOption.LocaleType.USUAL;
    }

    private LocaleOption getSavedLocale() {
        String code = Preferences.getString("SelectedLanguageCode");
        // An unset preference and "system" both mean following the device, reported as a SYSTEM
        // option.
        if (TextUtils.isEmpty(code) || "system".equals(code)) {
            return getSystemLocale();
        }

        return createLocaleOption(code);
    }

    private LocaleOption getSystemLocale() {
        final String systemLocaleCode = getSystemLanguage();
        // The code is the raw device language, which may be outside supportedLanguages.
        return new LocaleOption(systemLocaleCode, LocaleOption.LocaleType.SYSTEM);
    }

    private String getDefaultLocaleCode() {
        return TaxophoneApplication.getInstance()
                .getApplicationContext()
                .getString(R.string.defaultLocale);
    }

    private String getSystemLanguage() {
        return SystemLocale.getLanguage();
    }

    public Completable saveLocale(LocaleOption option) {
        final String code = option.getCode();
        // SYSTEM options are stored as "system" rather than their code, so a later change of the
        // device language is followed.
        Preferences.putString("SelectedLanguageCode",
                option.getType()
                        .equals(LocaleOption.LocaleType.SYSTEM) ? "system" :
                        code);

        // The returned Context is discarded, so the lasting effect here is the default-locale
        // change. It happens even if the send below fails.
        applyLocale(TaxophoneApplication.getInstance());

        return LocaleOptionsSender.send(option)
                .doOnError(error -> ErrorLogger.getInstance()
                        .logError(error))
                .doOnComplete(() -> ErrorLogger.getInstance()
                        .log(getClass(), "Send locale options success"));
    }

    public String getLocaleCode(Context context) {
        // Reads the default SharedPreferences of the passed context, with "" when nothing is
        // stored.
        String localeCode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SelectedLanguageCode", "");

        // E.g. "system" stored on a device set to "fr" gives the defaultLocale resource because
        // "fr" is unsupported, while a "de" device gives "de".
        if ("system".equals(localeCode) || localeCode.equals("")) {
            localeCode = getSystemLanguage();

            if (!supportedLanguages.contains(localeCode)) {
                localeCode = context.getString(R.string.defaultLocale);
            }
        }

        return localeCode;
    }

    public List<LocaleOption> getAvailableLocales() {
        List<LocaleOption> options = new ArrayList<>();

        for (String locale : supportedLanguages) {
            options.add(createLocaleOption(locale));
        }

        // One option per supported code plus a SYSTEM option gives eleven entries, then ordered by
        // LocaleComparator.
        options.add(getSystemLocale());
        Collections.sort(options, new LocaleComparator());
        return options;
    }

    public Context applyLocale(Context context) {
        return wrapContext(context, getLocaleCode(context));
    }

    public boolean isCurrentLocale(LocaleOption option) {
        LocaleOption currentOption = getSavedLocale();

        if (currentOption == null) {
            return false;
        }

        // A SYSTEM option matches only another SYSTEM option, even with equal codes. E.g. saved
        // "system" on an "en" device does not match the USUAL "en" option.
        if (currentOption.getType().equals(LocaleOption.LocaleType.SYSTEM) || option.getType()
                .equals(LocaleOption.LocaleType.SYSTEM)) {
            return currentOption.getType().equals(LocaleOption.LocaleType.SYSTEM) && option.getType()
                    .equals(LocaleOption.LocaleType.SYSTEM);
        }

        return currentOption.getCode().equals(option.getCode());
    }
}
