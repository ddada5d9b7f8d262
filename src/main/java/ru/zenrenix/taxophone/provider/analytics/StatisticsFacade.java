/*
 * Gives one access point for usage reporting. Each report method forwards to the AnalyticsReporter
 * method of the same name, and three of them also call FacebookEventLogger. reportData activates
 * analytics with the given catalog and then sets up the Facebook logger, so it has to run before
 * reportOrderFinished or reportDriverStatus if their Facebook events are to be sent; until then
 * those events are dropped. The facade keeps no state other than its own instance.
 */
package ru.zenrenix.taxophone.provider.analytics;

import ru.zenrenix.taxophone.provider.analytics.events.AnalyticsReporter;
import ru.zenrenix.taxophone.provider.analytics.facebook.FacebookEventLogger;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;

public class StatisticsFacade {

    /**
     * Created lazily by getInstance and null until the first call.
     */
    private static StatisticsFacade instance;

    /**
     * The first null check skips locking once the instance exists. The second check, made under
     * the class lock, stops two threads racing on the first call from both creating an instance.
     */
    public static StatisticsFacade getInstance() {
        if (instance == null) {
            synchronized (StatisticsFacade.class) {
                if (instance == null) {
                    instance = new StatisticsFacade();
                }
            }
        }

        return instance;
    }

    public void reportSettingsChanged() {
        AnalyticsReporter.reportSettingsChanged();
    }

    public void reportAppLaunch() {
        AnalyticsReporter.reportAppLaunch();
    }

    public void reportAppResume() {
        AnalyticsReporter.reportAppResume();
    }

    public void reportAppStop() {
        AnalyticsReporter.reportAppStop();
    }

    public void reportAppPause() {
        AnalyticsReporter.reportAppPause();
    }

    public void reportScreenOpened() {
        AnalyticsReporter.reportScreenOpened();
    }

    public void reportScreenClosed() {
        AnalyticsReporter.reportScreenClosed();
    }

    /**
     * The status code goes through unchanged and is sent together with the current client, city,
     * group and fare data.
     */
    public void reportOrderStatusCode(int statusCode) {
        AnalyticsReporter.reportOrderStatusCode(statusCode);
    }

    public void reportEvent(String format, String value) {
        AnalyticsReporter.reportEvent(format, value);
    }

    public void reportException(Throwable throwable) {
        AnalyticsReporter.reportException(throwable);
    }

    /**
     * The order of steps matters: analytics is activated first, and then initSdk creates the
     * Facebook logger, but only if an app id is configured and the SDK is already initialized.
     */
    public void reportData(OrderCatalog context) {
        AnalyticsReporter.reportData(context);
        FacebookEventLogger.initSdk();
    }

    /**
     * An event is sent only while a crew group is selected; otherwise the call does nothing.
     */
    public void reportNetworkState(boolean isConnected) {
        AnalyticsReporter.reportNetworkState(isConnected);
    }

    public void reportDriverProfile() {
        AnalyticsReporter.reportDriverProfile();
    }

    public void reportShiftToggle(boolean isOn) {
        AnalyticsReporter.reportShiftToggle(isOn);
    }

    public void reportOrderCreated() {
        AnalyticsReporter.reportOrderCreated();
    }

    public void reportOrderAccepted() {
        AnalyticsReporter.reportOrderAccepted();
    }

    public void reportOrderStarted() {
        AnalyticsReporter.reportOrderStarted();
    }

    public void reportLongTrip() {
        AnalyticsReporter.reportLongTrip();
    }

    public void reportOrderArrived() {
        AnalyticsReporter.reportOrderArrived();
    }

    public void reportOrderRated() {
        AnalyticsReporter.reportOrderRated();
    }

    public void reportOrderCompleted() {
        AnalyticsReporter.reportOrderCompleted();
    }

    public void reportOrderPaid() {
        AnalyticsReporter.reportOrderPaid();
    }

    public void reportOrderNoShow() {
        AnalyticsReporter.reportOrderNoShow();
    }

    public void reportOrderDelayed() {
        AnalyticsReporter.reportOrderDelayed();
    }

    public void reportOrderStateChange() {
        AnalyticsReporter.reportOrderStateChange();
    }

    /**
     * Sends the finished state both to analytics and, as the order_state parameter, to Facebook.
     * reportOrderStateChange skips the finished state, so this method is where that state gets
     * reported.
     */
    public void reportOrderFinished() {
        AnalyticsReporter.reportOrderFinished();
        FacebookEventLogger.logOrderState("finished");
    }

    /**
     * Along with the analytics order-create event, logs Order_Create to Facebook when its logger
     * exists.
     */
    public void reportDriverStatus() {
        AnalyticsReporter.reportDriverStatus();
        FacebookEventLogger.logOrderCreated();
    }

    public void reportOrderStateUpdate() {
        AnalyticsReporter.reportOrderStateUpdate();
    }

    public void reportDriverLocation() {
        AnalyticsReporter.reportDriverLocation();
    }

    public void reportSearchState() {
        AnalyticsReporter.reportSearchState();
    }

    public void reportOfferReceived() {
        AnalyticsReporter.reportOfferReceived();
    }

    public void reportOfferAccepted() {
        AnalyticsReporter.reportOfferAccepted();
    }

    public void reportOfferRejected() {
        AnalyticsReporter.reportOfferRejected();
    }

    public void reportOfferExpired() {
        AnalyticsReporter.reportOfferExpired();
    }

    public void reportQueueEntered() {
        AnalyticsReporter.reportQueueEntered();
    }

    public void reportQueueLeft() {
        AnalyticsReporter.reportQueueLeft();
    }

    public void reportMapOpened() {
        AnalyticsReporter.reportMapOpened();
    }

    public void reportMapClosed() {
        AnalyticsReporter.reportMapClosed();
    }
}
