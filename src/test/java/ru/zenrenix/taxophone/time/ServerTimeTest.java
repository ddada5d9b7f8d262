/*
 * Checks server time sync. A clock shift on the stub must come back as the server time, and the
 * difference must be stored as an offset that addOffset and subtractOffset apply. Fetching must
 * turn a nonzero answer code or a failed call into SyncException.
 */
package ru.zenrenix.taxophone.time;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.time.ServerTimeSync;
import ru.zenrenix.taxophone.provider.time.server.ServerTimeFetcher;
import stubserver.CoreEndpoints;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Rule
    public final StubRule server = new StubRule();

    /** J44: the sync stores the server time and the offset that addOffset applies. */
    @Test
    public void syncStoresServerTimeAndOffset() {
        // Puts the stub clock 45 minutes, 2,700,000 ms, ahead of the local clock.
        server.area(CoreEndpoints.class).clockShiftMillis = 45 * 60_000L;
        Date serverTime = ServerTimeSync.getInstance().syncServerTime().blockingGet();

        // The 5-second tolerance covers the time between the stub's reply and this check.
        assertEquals(System.currentTimeMillis() + 45 * 60_000L, serverTime.getTime(), 5_000);
        // The stored offset is 2,700,000 ms: adding it to epoch 0 gives 2,700,000, and subtracting
        // it from that gives 0.
        assertEquals(45 * 60_000L, ServerTimeSync.getInstance().addOffset(new Date(0)).getTime());
        assertEquals(0, ServerTimeSync.getInstance().subtractOffset(new Date(45 * 60_000L)).getTime());
    }

    @Test
    public void nonzeroCodeOrFailedCallIsSyncException() {
        // The call itself succeeds, but the answer carries code 3, which must still raise
        // SyncException.
        server.route("/api/server_time", request -> StubServer.fail(3, "busy"));
        expectSyncException();
        // With the server stopped, the request cannot complete, which is the second failure case.
        server.stop();
        expectSyncException();
    }

    private static void expectSyncException() {
        try {
            ServerTimeFetcher.fetchServerTime();
            fail("no SyncException");
        } catch (ServerTimeSync.SyncException expected) {
            // expected
        }
    }
}
