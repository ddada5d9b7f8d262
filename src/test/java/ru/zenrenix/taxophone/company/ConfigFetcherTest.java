/*
 * Tests ConfigFetcher.fetchConfig, which loads a company config synchronously from the stub
 * server. A good answer becomes a TimedConfig that carries the server's timestamp, phones, tariffs
 * and contact email. An unknown company and an unreachable server must both end in IOException.
 */
package ru.zenrenix.taxophone.company;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.appinfo.ConfigFetcher;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import stubserver.CompanyEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs under Robolectric with the stub server's company endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {

    @Rule
    public final StubRule server = new StubRule();

    @Test
    public void goodAnswerIsParsedIntoConfig() throws IOException {
        // put returns the timestamp the stub serves, so the parsed config can be compared with it.
        long timestamp = server.area(CompanyEndpoints.class).put("5", "+7 333", "<p>T</p>", "c@d.example");
        TimedConfig config = ConfigFetcher.fetchConfig("5");
        assertEquals(timestamp, config.getTimestamp());
        assertEquals("+7 333", config.getData().getPhones());
        assertEquals("<p>T</p>", config.getData().getTariffs());
        assertEquals("c@d.example", config.getData().getContactInfo().getEmail());
    }

    @Test
    public void nonzeroCodeOrFailedCallIsIOException() {
        // The stub has no such company, so its answer fails with a nonzero code.
        expectIOException("no-such-company");
        // With the server stopped, the call itself fails, which must also surface as IOException.
        server.stop();
        expectIOException("1");
    }

    private static void expectIOException(String companyId) {
        try {
            ConfigFetcher.fetchConfig(companyId);
            // fail throws an AssertionError, which the IOException catch below does not swallow,
            // so a call that returns normally fails the test.
            fail("no IOException");
        } catch (IOException expected) {
            // expected
        }
    }
}
