package ru.zenrenix.taxophone.screens;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.auth.AuthManager;
import stubserver.AccountEndpoints;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Helpers of the screen tests: waiting for the stub's replies on the main looper. */
final class ScreenTests {

    static final String PHONE = "+79001234567";

    private ScreenTests() {
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("not reached in time");
            }
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void signIn(AccountEndpoints accounts) {
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.sendAuthCode(PHONE, "Ivan", "", true).blockingGet());
        assertTrue(auth.checkAuthCode(accounts.codeFor(PHONE), PHONE).blockingGet());
    }
}
