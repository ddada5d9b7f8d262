package ru.zenrenix.taxophone;

import android.app.Application;

import io.reactivex.plugins.RxJavaPlugins;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

public class TaxophoneApplication extends Application {

    private static TaxophoneApplication instance;

    public static TaxophoneApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A request that is disposed while it runs ends with an error nobody receives any more
        // (e.g. the interrupted HTTP call): log it instead of letting RxJava crash the app.
        RxJavaPlugins.setErrorHandler(ErrorLogger.getInstance()::logError);
    }
}
