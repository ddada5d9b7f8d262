/*
 * Follows the company config load for the selected profile: a check that it is due, the fetch,
 * what ContactProvider publishes and what it stores. The fetched config is published as ready, and
 * the accessors taking the profile read their values from it. A fresh ConfigStore then returns the
 * stored copy, which has the same timestamp but does not count as ready.
 */
package ru.zenrenix.taxophone.company;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.appinfo.ConfigStore;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.state.BaseModel;
import stubserver.CompanyEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.selectService;

/**
 * Runs under Robolectric against the stub server's company endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyConfigTest {

    @Rule
    public final StubRule server = new StubRule();

    /**
     * J14 as AppInitializer runs it: nothing stored, so the selected profile's company config is
     * fetched, published as ready and kept until the catalogue names a newer one; after a restart
     * the stored config comes back unchecked.
     */
    @Test
    public void configLoadsForSelectedProfile() {
        // Registers company "1" with two phones, an HTML tariff page and an email, then selects
        // service "1", which points at that company.
        server.area(CompanyEndpoints.class).put("1", "+7 111, +7 222", "<p>T</p>", "a@b.example");
        selectService("1");
        ClientProfile profile = OrderManager.getInstance().findSelectedOrder();
        ContactProvider contacts = ContactProvider.getInstance();
        // No config is cached yet, so an update is due.
        assertTrue(ContactProvider.shouldUpdateTaxiCompany(contacts.getCachedConfig(profile), profile));

        // The fetch blocks until the config is loaded and published.
        contacts.fetchConfig(profile.getCompanyId()).blockingGet();
        TimedConfig published = contacts.observeTaxiCompany().blockingFirst();

        assertEquals("+7 111, +7 222", published.getData().getPhones());
        assertTrue(BaseModel.isTaxiCompanyReady(published));
        // Once fetched, the cached config matches the profile, so no update is due.
        assertFalse(ContactProvider.shouldUpdateTaxiCompany(contacts.getCachedConfig(profile), profile));
        assertEquals("a@b.example", contacts.getSettings(profile).getContactInfo().getEmail());
        assertEquals("<p>T</p>", contacts.getTariffs(profile));

        // A new ConfigStore stands for a later start, reading what the fetch stored.
        TimedConfig stored = new ConfigStore().getSubject().getValue();
        assertEquals(published.getTimestamp(), stored.getTimestamp());
        assertFalse(BaseModel.isTaxiCompanyReady(stored));
    }
}
