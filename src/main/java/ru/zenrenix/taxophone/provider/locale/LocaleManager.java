package ru.zenrenix.taxophone.provider.locale;

import android.content.Context;

import io.reactivex.a.b_2;
import io.reactivex.q;

import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.impl.LocaleRepository;
import ru.zenrenix.taxophone.provider.locale.impl.SystemLocale;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

/**
 * Locale entry point. The repository is static and shared by every instance.
 */
public class LocaleManager {
    private static LocaleManager instance;
    private static LocaleRepository repository = new LocaleRepository();
    private io.reactivex.a.a_2 disposables = new io.reactivex.a.a_2();

    public static LocaleManager getInstance() {
        if (instance == null) {
            synchronized (LocaleManager.class) {
                if (instance == null) {
                    instance = new LocaleManager();
                }
            }
        }

        return instance;
    }

    public String getLocaleCode(Context context) {
        return repository.getLocaleCode(context);
    }

    /**
     * Inside saveLocale, the preference is written and the locale is applied to the application
     * before this chain is built. A failed send is only logged.
     */
    public void setLocale(LocaleOption option) {
        final b_2 disposable = repository.saveLocale(option)
                .b(io.reactivex.h.a_2.b())
                .a(io.reactivex.h.a_2.b())
                .a(
                        () -> {
                        }, error -> ErrorLogger.getInstance()
                                .logException(error)
                );

        disposables.a(disposable);
    }

    public Context getLocalizedContext(Context context) {
        return repository.applyLocale(context);
    }

    public q<List<LocaleOption>> getLocales() {
        return q.b(() -> repository.getAvailableLocales());
    }

    public boolean isCurrentLocale(LocaleOption option) {
        return repository.isCurrentLocale(option);
    }

    /**
     * Only the language part is checked. For example, a "pt" system language counts as
     * unsupported.
     */
    public boolean isSystemLanguageUnsupported() {
        final String systemLanguage = SystemLocale.getLanguage();
        return !LocaleRepository.supportedLanguages.contains(systemLanguage);
    }

    /**
     * Reads the application resources, which may differ from the device configuration read by
     * SystemLocale.
     */
    public Locale getCurrentLocale() {
        return TaxophoneApplication.getInstance()
                .getResources()
                .getConfiguration().locale;
    }

    public void dispose() {
        disposables.c();
    }
}
