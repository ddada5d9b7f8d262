package ru.zenrenix.taxophone.sanity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SanityTest {
    @Test
    public void serverTime() throws Exception {
        StubServer s = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            assertEquals(0, ZenreNixApi.getInstance().requestServerTime().body().get("code").getAsInt());
        } finally {
            s.stop();
        }
    }
}
