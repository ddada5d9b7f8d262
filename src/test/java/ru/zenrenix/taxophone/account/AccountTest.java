/*
 * Checks the account side of the app against the stub server: sign-in by code, client info and
 * promo codes, crew groups filtered by city, expired sessions and an unreachable server, and the
 * phone and e-mail rules taken from the settings. setUp gets the stub's account area, which the
 * tests read for issued codes and tokens and change to steer the stub's answers.
 */
package ru.zenrenix.taxophone.account;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.auth.data.AuthApi;
import ru.zenrenix.taxophone.provider.auth.data.AuthSession;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import stubserver.AccountEndpoints;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.zenrenix.taxophone.TestSupport.PHONE;
import static ru.zenrenix.taxophone.TestSupport.settings;
import static ru.zenrenix.taxophone.TestSupport.signIn;

/**
 * Robolectric supplies the Android classes the managers need.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final StubRule server = new StubRule();
    /**
     * The tests change this area's data (the client's e-mail, the expired tokens), and the app
     * sees the change in its next request.
     */
    private AccountEndpoints accounts;

    @Before
    public void setUp() {
        // JUnit runs the rule around @Before, so the server has started by the time the area is
        // read.
        accounts = server.area(AccountEndpoints.class);
    }

    @Test
    public void signInByCodeStoresToken() {
        // signIn asserts that both sending the code and checking the stub's code succeed.
        signIn(accounts);
        AuthManager auth = AuthManager.getInstance();
        // The stored token must be the one the stub issued for this phone.
        assertEquals(accounts.clients.get(PHONE).token, auth.getAuthToken());
        assertEquals(PHONE, auth.getPhoneNumber());
        assertTrue(auth.authenticate().blockingGet());
        // After clearing, hasAuthToken must report no token.
        auth.clearAuthToken();
        assertFalse(auth.hasAuthToken());
    }

    @Test
    public void clientInfoAndCodesLoad() {
        signIn(accounts);
        // Set on the stub before loading, so the expected e-mail can only come from the server's
        // answer.
        accounts.clients.get(PHONE).email = "ivan@example.com";
        ClientInfo info = ClientInfoRepository.getInstance().loadClientInfo().blockingGet();
        // A delta of 0.001 is needed to compare the double balance.
        assertEquals(250, info.getBalance(), 0.001);
        assertEquals("ivan@example.com", ClientInfoRepository.getInstance().getEmail());

        CashlessManager cashless = CashlessManager.getInstance();
        assertTrue(cashless.isCashlessEnabled());
        assertTrue(cashless.isReferralEnabled());
        // verifyCode answers with the kind of code; the later unknown code clears the applied
        // state, so only the latest check counts.
        assertEquals("promo", cashless.verifyCode("SPRING50").blockingGet());
        assertTrue(cashless.isPromoCodeApplied());
        assertEquals("SPRING50", cashless.getPromoCode());
        assertEquals("unknown", cashless.verifyCode("NOPE").blockingGet());
        assertFalse(cashless.isPromoCodeApplied());
    }

    @Test
    public void crewGroupsFilteredByCurrentCity() {
        // Replaces the catalogue with one selected profile holding two enabled cities, city 1
        // selected.
        server.route("/api/catalog", r -> StubServer.ok(new JsonParser().parse(
                "{\"profiles\":[{\"id\":\"p1\",\"selected\":true,\"cities\":["
                        + "{\"id\":1,\"enabled\":true,\"selected\":true},{\"id\":2,\"enabled\":true}]}]}")));
        OrderManager.getInstance().loadState().blockingAwait();

        CrewGroupRepository groups = CrewGroupRepository.getInstance();
        groups.loadCrewGroups().blockingAwait();
        // Of the three loaded groups, only ids 1 and 2 pass the filter for the selected city.
        assertEquals(3, groups.getCrewGroups().getGroups().size());
        List<Integer> ids = new ArrayList<>();
        for (CrewGroup group : groups.getFilteredCrewGroups().getGroups()) {
            ids.add(group.getId());
        }
        assertEquals("[1, 2]", ids.toString());
        // No group was chosen, and the selected group type is 1.
        assertEquals(1, groups.getSelectedGroupType());
    }

    @Test
    public void serverCodes117And100() throws Exception {
        signIn(accounts);
        // Marking the current token as expired makes authenticate fail with
        // SessionExpiredException; fail() catches the case where it does not.
        accounts.expiredTokens.add(AuthManager.getInstance().getAuthToken());
        try {
            AuthManager.getInstance().authenticate().blockingGet();
            fail();
        } catch (AuthSession.SessionExpiredException expected) {
        }

        // With the server stopped, registerUser must return 100 and checkCode must return false.
        server.stop();
        assertEquals(Integer.valueOf(100), new AuthApi().registerUser(PHONE, "Ivan", "Ivan", "Petrov", true));
        assertFalse(new AuthApi().checkCode(PHONE, "0000"));
    }

    @Test
    public void wrongCodeCanBeRetried() {
        AuthManager auth = AuthManager.getInstance();
        auth.sendAuthCode(PHONE, "Ivan", "", true).blockingGet();
        // A wrong code is rejected without using up the real one, which still signs in afterwards.
        assertFalse(auth.checkAuthCode("wrong", PHONE).blockingGet());
        assertTrue(auth.checkAuthCode(accounts.codeFor(PHONE), PHONE).blockingGet());
    }

    @Test
    public void phoneAndEmailRules() {
        // Escaped twice, for Java and then for JSON: the Java text \\\\+ becomes \\+ in the string
        // and \+ once parsed, so the app gets ^\+7 \(\d{3}\) \d{3}-\d{2}-\d{2}$.
        settings("{\"phone_mask\":\"+7 (###) ###-##-##\",\"phone_regexp\":\"^\\\\+7 \\\\(\\\\d{3}\\\\) \\\\d{3}-\\\\d{2}-\\\\d{2}$\","
                + "\"email_for_sending_check\":1}");
        AuthManager auth = AuthManager.getInstance();
        assertEquals("+7 (###) ###-##-##", auth.getPhoneMask());
        assertTrue(auth.isValidPhone("+7 (900) 123-45-67"));
        assertFalse(auth.isValidPhone("+7 900 1234567"));
        // With email_for_sending_check 1 an empty login passes but a malformed one fails.
        assertTrue(auth.isValidLogin(""));
        assertFalse(auth.isValidLogin("ivan@"));

        // These settings carry no phone_regexp, and the phone that passed before now fails.
        settings("{\"email_for_sending_check\":2}");
        assertFalse(auth.isValidPhone("+7 (900) 123-45-67"));
        assertFalse(auth.isValidLogin(""));
        assertTrue(auth.isValidLogin("ivan@example.com"));
        settings("{\"email_for_sending_check\":0}");
        // With the value 0 an empty login fails as it does with 2.
        assertFalse(auth.isValidLogin(""));
    }

    @Test
    public void crewGroupsDifferWhenTimestampChanged() {
        // No stored groups, or a timestamp other than the profile's 1000, counts as different;
        // equal timestamps do not.
        ClientProfile profile = new Gson().fromJson("{\"crew_groups_timestamp\":1000}", ClientProfile.class);
        assertTrue(CrewGroupRepository.isDifferentGroup(null, profile));
        assertFalse(CrewGroupRepository.isDifferentGroup(new CrewGroups(1000L, new ArrayList<>()), profile));
        assertTrue(CrewGroupRepository.isDifferentGroup(new CrewGroups(999L, new ArrayList<>()), profile));
    }
}
