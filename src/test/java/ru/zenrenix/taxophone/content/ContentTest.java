/*
 * Tests the content features that depend on the selected service: language choice and order, news,
 * push registration, the discount page's due date, and the guide pages. Before each test the
 * stub's content endpoints are bound and service PROFILE is selected, so news and options belong
 * to that service. Work sent to the server in the background is checked by polling the stub's
 * records with await until the expected entry appears. Each test drives a different provider
 * singleton.
 */
package ru.zenrenix.taxophone.content;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.news.NewsProvider;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.options.storage.DiscountScreenPrefs;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.startup.identity.AppIdProvider;
import stubserver.ContentEndpoints;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.selectService;

/**
 * Runs under Robolectric with the stub server's content endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /** A service of the stub's catalogue; the app bundles its options (get_options-PROFILE.json). */
    private static final String PROFILE = "1";

    @Rule
    public final StubRule server = new StubRule();
    private ContentEndpoints content;

    @Before
    public void setUp() {
        // The content area records what the app sends, such as languages, devices and muted
        // devices, keyed by app id.
        content = server.area(ContentEndpoints.class);
        // Selects the service before any provider runs, so news and options load for it.
        selectService(PROFILE);
    }

    /** J12: the chosen language is kept and sent to the server. */
    @Test
    public void languageChangeIsSent() throws Exception {
        LocaleOption german = new LocaleOption("de", LocaleOption.LocaleType.USUAL);
        LocaleManager.getInstance().setLocale(german);

        // The language goes to the server in the background, so the test waits until the stub
        // records "de" for this app id.
        await(() -> "de".equals(content.languages.get(AppIdProvider.getAppId())));
        assertTrue(LocaleManager.getInstance().isCurrentLocale(german));
        assertEquals("de", LocaleManager.getInstance().getLocaleCode(TaxophoneApplication.getInstance()));
    }

    /** J40: news of the chosen service load; choosing one marks it read. */
    @Test
    public void newsOfChosenServiceLoad() {
        content.addNews(PROFILE, "First", "a");
        content.addNews(PROFILE, "Second", "b");
        // News of another service must not count toward PROFILE.
        content.addNews("other", "Elsewhere", "c");

        List<NewsItem> news = NewsProvider.getInstance().refreshNews().blockingGet();
        assertEquals(2, news.size());
        // Both news items of the chosen service start unread.
        assertEquals(2, NewsProvider.getInstance().getUnreadCount(PROFILE));

        // Opening the second item marks it read, so one unread item remains.
        NewsProvider.getInstance().setCurrentNews(news.get(1).getId(), news.get(1).getKey());
        assertEquals(1, NewsProvider.getInstance().getUnreadCount(PROFILE));
        assertEquals("Second", NewsProvider.getInstance().getCurrentNews().blockingGet().getTitle());

        // Every news request now fails, so loading an id that is not cached has to reach the
        // server and fail.
        server.route("/api/news", request -> StubServer.fail(5, "down"));
        try {
            // blockingGet rethrows the load error as a RuntimeException, which the catch below
            // expects.
            NewsProvider.getInstance().getNewsList("not-loaded").blockingGet();
            fail("no error");
        } catch (RuntimeException expected) {
            // the load error reaches the subscriber
        }
    }

    /** J45: the device registers, and turning pushes off is sent. */
    @Test
    public void pushRegistration() throws Exception {
        PushManager.getInstance().registerDevice();
        // Registration is sent in the background, so the test waits until the stub holds this app
        // id.
        await(() -> content.devices.containsKey(AppIdProvider.getAppId()));

        // Turning pushes off changes the local flag at once, and the server learns of it shortly
        // after.
        PushManager.getInstance().setPushEnabled(false);
        assertFalse(PushManager.getInstance().isPushEnabled());
        await(() -> content.mutedDevices.contains(AppIdProvider.getAppId()));
    }

    /** J42: the discounts page is due after the period (3 days in the options) or a new page. */
    @Test
    public void discountScreenDueDate() {
        OptionsProvider options = OptionsProvider.getInstance();
        // Nothing has been shown yet, so the page is due.
        assertTrue(options.hasNewDiscounts());

        options.updateDiscountTime();
        // Recording the current file as shown, together with a show time of now, makes the page
        // not due.
        options.setDiscountFileName(options.getCurrentFileName());
        assertFalse(options.hasNewDiscounts());

        // Two days is inside the three-day period, so it is still not due; three days plus one
        // second is past it.
        DiscountScreenPrefs.setShowTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        assertFalse(options.hasNewDiscounts());
        DiscountScreenPrefs.setShowTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - 1000);
        assertTrue(options.hasNewDiscounts());

        options.updateDiscountTime();
        // A shown file name that differs from the current one makes the page due even though it
        // was just shown.
        options.setDiscountFileName("older.html");
        assertTrue(options.hasNewDiscounts());
    }

    /** J41: guide pages come from the bundled options and point at their bundled asset. */
    @Test
    public void guidesFromBundledOptions() {
        OptionsProvider options = OptionsProvider.getInstance();
        // The bundled options hold guide pages, and they have not been shown yet.
        assertTrue(options.hasGuideScreens() && options.shouldShowGuides());
        String asset = options.getAssetName(options.getGuideScreen(0));
        assertTrue(options.assetExists(asset));
        // The asset path points into the app's bundled assets.
        assertEquals("file:///android_asset/guide_1.html", options.getAssetPath(asset));

        options.markGuidesShown();
        // Once marked shown, guides are not offered again.
        assertFalse(options.shouldShowGuides());
    }

    /** J12: system language first, then the default one, then the others by code. */
    @Test
    public void localeOrder() {
        List<String> order = new ArrayList<>();
        // The language list is built in one blocking call; each entry is rendered as its type and
        // code.
        for (LocaleOption option : LocaleManager.getInstance().getLocales().blockingGet()) {
            order.add(option.getType() + " " + option.getCode());
        }
        // The system language (English under the test runner) comes first, then Russian as the
        // default, then the usual list sorted by code, where English appears again.
        assertEquals("[SYSTEM en, DEFAULT ru, USUAL ar, USUAL az, USUAL de, USUAL en, USUAL ky,"
                + " USUAL lt, USUAL sr, USUAL uk, USUAL uz]", order.toString());
    }
}
