/*
 * Reads, saves and applies the app's UI language by delegating to one shared LocaleRepository. The
 * code lookup, localized context and current-option check run on the calling thread. setLocale
 * subscribes to the repository's save Completable on the io scheduler and keeps its Disposable in
 * a composite that dispose clears. getLocales builds the option list only when it is subscribed.
 */
package ru.zenrenix.taxophone.provider.locale;

import android.content.Context;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.impl.LocaleRepository;
import ru.zenrenix.taxophone.provider.locale.impl.SystemLocale;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

public class LocaleManager {
    private static LocaleManager instance;
    /**
     * Static and created at class load, so every caller shares the same repository whatever
     * getInstance returns.
     */
    private static LocaleRepository repository = new LocaleRepository();
    /**
     * clear disposes every held subscription and leaves the composite usable for later setLocale
     * calls.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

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

    public void setLocale(LocaleOption option) {
        // saveLocale writes the preference and reapplies the locale on the calling thread while it
        // builds the Completable, so only the server report runs on io. Success is ignored and
        // failures are only logged.
        final Disposable disposable = repository.saveLocale(option)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        () -> {
                        }, error -> ErrorLogger.getInstance()
                                .logError(error)
                );

        disposables.add(disposable);
    }

    public Context getLocalizedContext(Context context) {
        return repository.applyLocale(context);
    }

    public Single<List<LocaleOption>> getLocales() {
        // The list is built at subscription time, on whatever scheduler the caller subscribes on.
        return Single.fromCallable(() -> repository.getAvailableLocales());
    }

    public boolean isCurrentLocale(LocaleOption option) {
        return repository.isCurrentLocale(option);
    }

    public boolean isSystemLanguageUnsupported() {
        final String systemLanguage = SystemLocale.getLanguage();
        // Compares the device language with the fixed list, so a device set to "fr" gives true.
        return !LocaleRepository.supportedLanguages.contains(systemLanguage);
    }

    public Locale getCurrentLocale() {
        // Reads the locale from the application's own resources configuration, not from a context
        // returned by getLocalizedContext.
        return TaxophoneApplication.getInstance()
                .getResources()
                .getConfiguration().locale;
    }

    public void dispose() {
        disposables.clear();
    }
}
