/*
 * Runs the app's startup loading for a client profile and tears it down on logout, session expiry
 * or reset. initialize starts five cache-or-fetch loaders and merges them into initSubject. Each
 * loader returns a Completable backed by a BehaviorSubject that finishes when its fetch ends, or
 * at once when the cached copy is still valid. The settings loader also drives listsSubject,
 * customizationSubject and dataSubject for observing screens, while server time sync feeds
 * reloadSubject. All subscriptions go into one CompositeDisposable, which reset clears so a later
 * initialize can reuse it.
 */
package ru.zenrenix.taxophone.provider.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.state.BaseModel;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.cost.CostRepository;
import ru.zenrenix.taxophone.provider.cost.model.TariffSettings;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crews.CrewRepository;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsProvider;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.prefs.Preferences;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.session.SessionCache;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.startup.identity.AppIdProvider;
import ru.zenrenix.taxophone.provider.time.ServerTimeSync;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/**
 * Сделан для хранения логики инициализации приложения
 **/
public class AppInitializer {

    private static AppInitializer instance;

    /**
     * One shared initializer, created on first call; its subjects and flags live as long as the
     * instance, so every observer sees the same startup state.
     */
    public static AppInitializer getInstance() {

        if (instance == null) {
            instance = new AppInitializer();
        }

        return instance;
    }

    /**
     * Collects every chain started here so clearUserData can stop them in one call.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * initSubject gets true once all five loaders of initialize finish, or their first error.
     * dataSubject gets true only when orders load successfully. Both start empty, so new observers
     * receive nothing until then.
     */
    private BehaviorSubject<Boolean> initSubject = BehaviorSubject.create();
    private BehaviorSubject<Boolean> dataSubject = BehaviorSubject.create();

    private boolean customizationLoaded = false;
    /**
     * Starts at false, so observers get false at once and true after setCustomizationLoaded(true);
     * the boolean field mirrors the last value for synchronous checks.
     */
    private BehaviorSubject<Boolean> customizationSubject = BehaviorSubject.createDefault(customizationLoaded);

    private boolean listsLoaded = false;
    private BehaviorSubject<Boolean> listsSubject = BehaviorSubject.createDefault(listsLoaded);

    /**
     * Gets true after a successful server time sync and false after a failed one; new subscribers
     * receive the latest value.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> reloadSubject = io.reactivex.processors.BehaviorProcessor.create();

    /**
     * Updates the field and the subject together so isCustomizationLoaded and subscribers agree.
     */
    private void setCustomizationLoaded(boolean customizationLoaded) {
        this.customizationLoaded = customizationLoaded;
        customizationSubject.onNext(customizationLoaded);
    }

    /**
     * Compares the installed version code with the AppSettings minimum. version starts at
     * minVersion, so a failed package lookup passes the check: minimum 40 with a failed lookup
     * gives 40 >= 40, true, while installed 38 gives false.
     */
    public static boolean isAppVersionSupported(Context context) {
        AppSettings appSettings = AppSettings.getInstance();

        int minVersion = appSettings.getMinVersion();
        int version = minVersion;
        try {
            version = Preferences.getVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version >= minVersion;
    }

    private Completable loadCustomizationIfNeeded(ClientProfile clientProfile) {
        // Acts as a one-shot completion signal: a BehaviorSubject replays its terminal event, so
        // the Completable from ignoreElements still completes for subscribers that arrive after
        // the cached branch has already called onComplete.
        BehaviorSubject<Boolean> apiCallComplete = BehaviorSubject.create();
        AppSettings appSettings = AppSettings.getInstance();

        CustomizationInfo customInfo = appSettings.getCustomization();
        boolean shouldUpdateList = AppSettings.shouldUpdateCustomization(customInfo, clientProfile);
        if (shouldUpdateList) {
            ErrorLogger.getInstance().log(AppInitializer.class, "shouldUpdateCustomization == true");
            // The fetch starts here, when the method is called, not when the returned Completable
            // is subscribed. It is tracked in subscriptions, so disposing the merged chain in
            // initialize does not cancel it.
            subscriptions.add(appSettings.fetchCustomization()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            apiCallComplete::onComplete,
                            apiCallComplete::onError
                    ));
        } else {
            // A cache that needs no refetch is marked CACHE_CHECKED and written back, so the
            // stored copy records that it was checked.
            customInfo.setStatus(BaseModel.ValidationStatus.CACHE_CHECKED);
            appSettings.saveCustomization(customInfo);
            apiCallComplete.onComplete();
        }

        return apiCallComplete.ignoreElements();
    }

    private void setListsLoaded(boolean listsLoaded) {
        this.listsLoaded = listsLoaded;
        listsSubject.onNext(listsLoaded);
    }

    /**
     * Same cache-or-fetch pattern as loadCustomizationIfNeeded, applied to tariff settings from
     * CostRepository.
     */
    private Completable loadRequirementsIfNeeded(ClientProfile clientProfile) {
        BehaviorSubject<Boolean> apiCallComplete = BehaviorSubject.create();

        CostRepository costRepository = CostRepository.getInstance();
        TariffSettings settings = costRepository.getCachedSettings();

        boolean shouldUpdateList = CostRepository.shouldUpdateListRequirements(settings, clientProfile);
        if (shouldUpdateList) {
            ErrorLogger.getInstance().log(AppInitializer.class, "shouldUpdateListRequirements == true");
            subscriptions.add(costRepository.fetchSettings()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            apiCallComplete::onComplete,
                            apiCallComplete::onError
                    ));
        } else {
            settings.setStatus(BaseModel.ValidationStatus.CACHE_CHECKED);
            costRepository.saveSettings(settings);
            apiCallComplete.onComplete();
        }

        return apiCallComplete.ignoreElements();
    }

    /**
     * Same pattern for crew groups; a refetch happens when CrewGroupRepository.isDifferentGroup
     * reports that the cached groups differ for this profile.
     */
    private Completable loadCrewTypesIfNeeded(ClientProfile clientProfile) {
        BehaviorSubject<Boolean> apiCallComplete = BehaviorSubject.create();

        CrewGroupRepository groupRepository = CrewGroupRepository.getInstance();
        CrewGroups crewGroups = groupRepository.getCrewGroups();

        boolean shouldUpdateList = CrewGroupRepository.isDifferentGroup(crewGroups, clientProfile);
        if (shouldUpdateList) {
            ErrorLogger.getInstance().log(AppInitializer.class, "shouldUpdateListCrewTypes == true");
            subscriptions.add(groupRepository.loadCrewGroups()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            apiCallComplete::onComplete,
                            apiCallComplete::onError
                    ));
        } else {
            crewGroups.setStatus(BaseModel.ValidationStatus.CACHE_CHECKED);
            groupRepository.saveCrewGroups(crewGroups);
            apiCallComplete.onComplete();
        }

        return apiCallComplete.ignoreElements();
    }

    /**
     * Same pattern for the taxi company config, read from a cache per profile; the fetch is keyed
     * by the profile's company id.
     */
    private Completable loadTaxiCompanyIfNeeded(ClientProfile clientProfile) {
        BehaviorSubject<Boolean> apiCallComplete = BehaviorSubject.create();

        ContactProvider contactProvider = ContactProvider.getInstance();
        TimedConfig cfg = contactProvider.getCachedConfig(clientProfile);

        boolean shouldUpdateConfig = ContactProvider.shouldUpdateTaxiCompany(cfg, clientProfile);
        if (shouldUpdateConfig) {
            ErrorLogger.getInstance().log(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");
            // fetchConfig delivers the company info, so completion is signaled from its value
            // callback and the value itself is dropped.
            subscriptions.add(contactProvider.fetchConfig(clientProfile.getCompanyId())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            companyInfo -> apiCallComplete.onComplete(),
                            apiCallComplete::onError
                    ));
        } else {
            cfg.setStatus(BaseModel.ValidationStatus.CACHE_CHECKED);
            contactProvider.saveConfig(cfg);
            apiCallComplete.onComplete();
        }

        return apiCallComplete.ignoreElements();
    }

    /**
     * Resets the per-session singletons. onLogout, onSessionExpired and reset share it, and each
     * does its own saving or clearing before calling it.
     */
    private void clearSessionCaches() {
        PushManager.getInstance().unregister();
        CrewGroupRepository.getInstance().resetInstance();
        CostRepository.getInstance().reset();
        PaymentManager.getInstance().releaseInstance();
        CrewRepository.getInstance().clear();
        OrderManager.getInstance().reset();
        SessionCache.getInstance().clear();
        SessionCache.getInstance().setValue(null);
    }

    /**
     * Used only by reset, after clearSessionCaches. Its last step acts on this
     * initializer's own subscriptions, which hold the chains started in initialize.
     */
    private void clearUserData() {
        LocaleManager.getInstance().dispose();
        NewsProvider.getInstance().dispose();
        ClientInfoRepository.getInstance().disposeAll();
        AuthManager.getInstance().clearSubscriptions();
        ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().clearDisposables();
        disposeSubscriptions();
    }

    private Completable loadSettingsIfNeeded() {
        BehaviorSubject<Boolean> apiCallComplete = BehaviorSubject.create();

        // Without a saved auth token there is nothing user-specific to load, so the else branch
        // marks lists and customization loaded and completes at once; dataSubject gets no value on
        // that path.
        if (AuthManager.getInstance().hasAuthToken()) {
            // Errors from authenticate reach apiCallComplete through the final subscribe, which
            // fails this loader and therefore initSubject.
            subscriptions.add(AuthManager.getInstance().authenticate()
                    .subscribeOn(Schedulers.io())
                    .filter(result -> {
                        // A false authenticate result completes the loader here and is filtered
                        // out, so doOnSuccess is skipped and the lists, customization and data
                        // subjects get no new value.
                        if (!result) {
                            apiCallComplete.onComplete();
                        }
                        return result;
                    })
                    .doOnSuccess(result -> {
                        Completable clientInfoLoad = ClientInfoRepository.getInstance().loadClientInfo().ignoreElement();

                        Completable cardsLoad = PaymentManager.getInstance().fetchCards().ignoreElement();

                        Completable orderManagerLoad = OrderManager.getInstance().loadOrders();

                        // mergeArray completes after all three loads finish and fails on the first
                        // error; that outcome is what this loader reports to initialize.
                        Completable loadObservable = Completable.mergeArray(clientInfoLoad, cardsLoad, orderManagerLoad);

                        BehaviorSubject<Boolean> clientInfoLoadCompleteSubject = BehaviorSubject.create();
                        BehaviorSubject<Boolean> crewManagerCompleteSubject = BehaviorSubject.create();
                        BehaviorSubject<Boolean> getOrdersSubject = BehaviorSubject.create();

                        subscriptions.add(loadObservable
                                .subscribe(
                                        apiCallComplete::onComplete,
                                        apiCallComplete::onError
                                ));

                        // These chains drive listsSubject, customizationSubject and dataSubject.
                        // Their errors are ignored here; the loadObservable subscriber above passes
                        // them on.
                        subscriptions.add(clientInfoLoad
                                .subscribeOn(Schedulers.io())
                                .doOnComplete(() -> PaymentManager.getInstance().resetCalcState())
                                .doOnTerminate(() -> {
                                    // doOnTerminate runs on completion and on error, so lists
                                    // count as loaded even when client info fails; resetCalcState
                                    // above runs only on success.
                                    setListsLoaded(true);
                                    clientInfoLoadCompleteSubject.onComplete();
                                })
                                .subscribe(
                                        () -> {
                                        },
                                        error -> {
                                        }
                                ));

                        subscriptions.add(cardsLoad
                                .subscribeOn(Schedulers.io())
                                .doOnTerminate(() -> {
                                    // customizationSubject turns true when the card fetch ends,
                                    // whether it succeeded or failed.
                                    setCustomizationLoaded(true);
                                    crewManagerCompleteSubject.onComplete();
                                })
                                .subscribe(
                                        () -> {
                                        },
                                        error -> {
                                        }
                                ));

                        // dataSubject gets true only when orders load without error; a failure
                        // leaves it without a value for new observers.
                        subscriptions.add(orderManagerLoad
                                .subscribeOn(Schedulers.io())
                                .doOnTerminate(getOrdersSubject::onComplete)
                                .doOnComplete(() -> dataSubject.onNext(true))
                                .subscribe(
                                        () -> {
                                        },
                                        error -> {
                                        }
                                ));
                    })
                    .subscribe(
                            result -> {
                            },
                            apiCallComplete::onError
                    ));
        } else {
            setListsLoaded(true);
            setCustomizationLoaded(true);
            apiCallComplete.onComplete();
        }

        return apiCallComplete.ignoreElements();
    }

    private void disposeSubscriptions() {
        // clear disposes every chain but, unlike dispose, leaves the container usable, so
        // initialize can add to it again after reset.
        subscriptions.clear();
    }

    public void initialize(ClientProfile clientProfile) {
        // This is the order-package OrderManager, a different class from the imported orderstate
        // OrderManager used elsewhere in this file.
        City city = ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().getCurrentItem();
        if (city != null) {
            // clientProfile is dereferenced here and by the loaders, so it must not be null.
            StatisticsFacade.getInstance().reportEvent(city.getName(), clientProfile.getName());
        }

        // All five loaders have already started their fetches by the time mergeArray subscribes.
        // On the first error initSubject is terminated with it, and a terminated BehaviorSubject
        // ignores later onNext calls, so a later initialize cannot set it to true.
        Disposable appInitializeDisposable = Completable.mergeArray(
                loadCrewTypesIfNeeded(clientProfile),
                loadRequirementsIfNeeded(clientProfile),
                loadCustomizationIfNeeded(clientProfile),
                loadTaxiCompanyIfNeeded(clientProfile),
                loadSettingsIfNeeded()
        ).subscribe(
                () -> initSubject.onNext(true),
                error -> initSubject.onError(error)
        );
        subscriptions.add(appInitializeDisposable);

        // Observed on the main thread, so reloadSubject subscribers are notified there.
        subscriptions.add(ServerTimeSync.getInstance().syncServerTime()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> reloadSubject.onNext(true),
                        error -> reloadSubject.onNext(false)
                ));

        // News refresh runs alongside initialization: results are ignored, errors are only logged,
        // and it has no effect on initSubject.
        subscriptions.add(NewsProvider.getInstance().refreshNews()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (List<NewsItem> newsItems) -> {
                        },
                        ErrorLogger.getInstance()::logError
                ));
    }

    public void onLogout() {
        ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().disableOrderNotifications();

        ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().enableOrderNotifications();
        // saveOrder runs on the same orderstate OrderManager that clearSessionCaches resets below,
        // so it must come before that call.
        ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().saveOrder();
        PaymentManager.getInstance().resetCalcState();

        // Cashless state is reset before the shared cache clearing, as in onSessionExpired.
        CashlessManager.getInstance().reset();

        clearSessionCaches();
    }

    public void onSessionExpired() {
        // saveSession must come before clearSessionCaches, for the same reason as saveOrder in
        // onLogout.
        ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().saveSession();

        PaymentManager.getInstance().resetCalcState();

        CashlessManager.getInstance().reset();

        clearSessionCaches();
    }

    /**
     * Fullest teardown: besides clearSessionCaches it clears settings and auth state and, through
     * clearUserData, disposes every chain held here. It leaves customizationLoaded, listsLoaded
     * and all subjects untouched, so observers keep their last values.
     */
    public void reset() {

        ClientInfoRepository.getInstance().markReloadPending();

        AppSettings.getInstance().clear();

        PaymentManager.getInstance().clearCrewCache();
        OrderManager.getInstance().resetSession();

        AuthManager.getInstance().resetAuthSubject();

        clearSessionCaches();
        clearUserData();
    }

    public BehaviorSubject<Boolean> getInitSubject() {
        return initSubject;
    }

    /**
     * Unlike isAppVersionSupported, a failed package lookup here throws an unchecked exception
     * instead of falling back.
     */
    public String getAppVersionName() {
        Context context = TaxophoneApplication.getInstance();

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getBuildInfo() {
        return AppIdProvider.getAppId();
    }

    public BehaviorSubject<Boolean> getDataSubject() {
        return dataSubject;
    }

    public BehaviorSubject<Boolean> getCustomizationSubject() {
        return customizationSubject;
    }

    /**
     * Synchronous mirror of customizationSubject's last value, for callers that do not subscribe.
     */
    public boolean isCustomizationLoaded() {
        return customizationLoaded;
    }

    public BehaviorSubject<Boolean> getListsSubject() {
        return listsSubject;
    }

    /**
     * Synchronous mirror of listsSubject's last value.
     */
    public boolean isListsLoaded() {
        return listsLoaded;
    }

    public io.reactivex.processors.BehaviorProcessor<Boolean> getReloadSubject() {
        return reloadSubject;
    }
}
