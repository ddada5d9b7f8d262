package ru.zenrenix.taxophone;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.data.local.CardStorage;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.sources.models.address.AddressSource;
import stubserver.AccountEndpoints;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Shared pieces of the tests: the stub server, waiting on the main looper, sign-in and app state. */
public final class TestSupport {

    public static final String PHONE = "+79001234567";

    private TestSupport() {
    }

    /** The stub of the taxi server, started before each test and stopped after it. */
    public static final class StubRule extends ExternalResource {
        private StubServer server;

        @Override
        protected void before() throws IOException {
            start();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public void start() throws IOException {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }

        public void stop() {
            server.stop();
        }

        public void route(String path, StubServer.Handler handler) {
            server.route(path, handler);
        }

        public <T> T area(Class<T> type) {
            return server.area(type);
        }
    }

    /**
     * Idles the main looper (stub calls run on other threads), running step before each further
     * round, until value gives non-null or 10 s pass; returns the last value.
     */
    private static <T> T poll(Runnable step, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper.idleMainLooper();
        T result;
        while ((result = value.call()) == null && System.currentTimeMillis() < end) {
            step.run();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result;
    }

    public static <T> T poll(Callable<T> value) throws Exception {
        return poll(() -> { }, value);
    }

    /** The screen the activity opens, waiting for the stub calls behind it; null if it stays. */
    public static Intent nextScreen(Activity activity) throws Exception {
        return poll(() -> Shadows.shadowOf(activity).getNextStartedActivity());
    }

    public static void await(Runnable step, Callable<Boolean> condition) throws Exception {
        assertNotNull("not reached in time", poll(step, () -> condition.call() ? Boolean.TRUE : null));
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await(() -> { }, condition);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void signIn(AccountEndpoints accounts) {
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.sendAuthCode(PHONE, "Ivan", "", true).blockingGet());
        assertTrue(auth.checkAuthCode(accounts.codeFor(PHONE), PHONE).blockingGet());
    }

    /** Stores the service settings ({"settings": json}) as loaded from the server. */
    public static void settings(String json) {
        AppSettings.getInstance().saveCustomization(
                new Gson().fromJson("{\"settings\":" + json + "}", CustomizationInfo.class));
    }

    /** Drops the singletons of the given classes, as a new run of the app (or a new database) needs. */
    public static void resetInstances(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * A new run of the app: the singletons that hold the catalogue, the loaded service and the
     * order start empty, and so do the given others.
     */
    public static void newAppRun(Class<?>... more) throws Exception {
        resetInstances(OrderManager.class, ru.zenrenix.taxophone.provider.orderstate.OrderManager.class,
                ru.zenrenix.taxophone.provider.startup.AppInitializer.class,
                ru.zenrenix.taxophone.provider.settings.AppSettings.class,
                ru.zenrenix.taxophone.provider.customization.CustomizationProvider.class,
                ru.zenrenix.taxophone.provider.contacts.ContactProvider.class,
                ru.zenrenix.taxophone.provider.cost.CostRepository.class,
                ru.zenrenix.taxophone.provider.crew.CrewGroupRepository.class,
                ru.zenrenix.taxophone.provider.time.ServerTimeSync.class);
        resetInstances(more);
    }

    /** Loads the stub's catalogue and selects the service with the given id. */
    public static void selectService(String id) {
        OrderManager.getInstance().loadState().blockingAwait();
        OrderManager.getInstance().selectOrderById(id);
    }

    /** Loads the stub's catalogue and lets the app choose its only service and city. */
    public static OrderManager autoSelectCity() {
        OrderManager catalog = OrderManager.getInstance();
        catalog.loadState().blockingAwait();
        catalog.tryAutoSelect();
        catalog.resolveSelection();
        return catalog;
    }

    /** A signed-in client with the first crew group chosen and no order yet. */
    public static void newOrderSession(String token) {
        AuthPrefs.setAuthToken(token);
        CrewGroupRepository.getInstance().loadCrewGroups().blockingAwait();
        CrewGroupRepository.getInstance().selectGroupType(1);
        ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().reset();
    }

    /** No saved cards and a new card/payment manager. */
    public static void clearCards() {
        CardStorage.clear();
        PaymentManager.getInstance().releaseInstance();
    }

    /** Places an order from a fixed departure; returns its id. */
    public static long createOrder() {
        Address departure = new Address();
        departure.setLatitude(55.7520);
        departure.setLongitude(37.6175);
        ru.zenrenix.taxophone.provider.orderstate.OrderManager orders =
                ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance();
        orders.getSession().setDeparture(departure);
        return orders.createOrder().blockingGet().getOrderId();
    }

    /** An address of the history in Тестоград. */
    public static RecentAddress recentAddress(String title, int uses, Date lastUsed) {
        return new RecentAddress(new AddressSource() {
            public String getTitle() { return title; }
            public String getAddress() { return "Тестоград"; }
            public String getCity() { return "Тестоград"; }
            public String getNote() { return "search"; }
            public double getLatitude() { return 56; }
            public double getLongitude() { return 40; }
            public int getUsageCount() { return uses; }
            public Date getLastUsed() { return lastUsed; }
        });
    }
}
