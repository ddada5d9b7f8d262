/*
 * Stand-in for the taxi company's server (see StubServer): client accounts. Sign-in by a code
 * (made up here and logged instead of sent by SMS), registration, client info, crew groups of the
 * cities and the check of referral and promo codes.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class AccountEndpoints {

    /** Code for a token that is no longer valid (the app's AuthApi reads it as "session expired"). */
    public static final int SESSION_EXPIRED = 117;

    public static class Client {
        public String phone;
        public String firstName;
        public String code;
        public String pendingToken;
        public String pendingDevice;
        public String device;
        public String token;
        public String email;
        public boolean useEmailInforming;
        public double balance = 250;
        public double bonusBalance = 40;
        public boolean useCashless = true;
        public boolean useBonus = true;
        public String referralCode;
        public String inviteCode;
        public boolean inviteCodeUsed;
    }

    public final Map<String, Client> clients = new HashMap<>();
    public final Set<String> expiredTokens = new HashSet<>();
    public final Map<String, Integer> promoCodes = new HashMap<>();
    /** Crew groups as {id, city_id, name}; city 0 serves every city. */
    public final JsonArray crewGroups = new JsonArray();
    public long crewGroupsTimestamp = 1000;
    private final Random random = new Random();

    public AccountEndpoints(StubServer server) {
        server.addArea(this);
        promoCodes.put("SPRING50", 50);
        addGroup(1, 0, "Economy");
        addGroup(2, 1, "Comfort");
        addGroup(3, 2, "Business");

        server.route("/api/auth/send_code", r -> {
            Client c = clients.computeIfAbsent(r.param("phone"), this::newClient);
            c.code = String.format("%04d", random.nextInt(10000));
            // A call from the device that is signed in changes only the e-mail settings: the
            // client keeps its valid token.
            boolean signedIn = byToken(c.token) == c && String.valueOf(r.param("info_client")).equals(c.device);
            c.pendingToken = signedIn ? c.token : UUID.randomUUID().toString();
            c.pendingDevice = r.param("info_client");
            c.useEmailInforming = "true".equals(r.param("need_save"));
            if (!OrderEndpoints.empty(r.param("reason"))) {
                c.email = r.param("reason");
            }
            StubServer.log("auth code for " + c.phone + ": " + c.code);
            return tokenReply(c.pendingToken);
        });
        server.route("/api/auth/check_code", r -> {
            Client c = clients.get(r.param("phone"));
            if (c == null || c.code == null || !c.code.equals(r.param("code"))) {
                return StubServer.fail(1, "wrong code");
            }
            c.token = c.pendingToken;
            c.device = c.pendingDevice;
            c.code = null;
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/auth/check_phone", r -> {
            String token = r.param("token");
            if (expiredTokens.contains(token)) {
                return StubServer.fail(SESSION_EXPIRED, "session expired");
            }
            Client c = clients.get(r.param("phone"));
            return c != null && token != null && token.equals(c.token)
                    ? StubServer.ok(new JsonObject()) : StubServer.fail(1, "unknown phone");
        });
        server.route("/api/auth/register", r -> {
            if (!"true".equals(r.param("agreement"))) {
                return StubServer.fail(103, "agreement not accepted");
            }
            if (r.param("first_name") == null || r.param("first_name").isEmpty()) {
                return StubServer.fail(101, "name missing");
            }
            if (r.param("phone") == null || !r.param("phone").matches("\\+?\\d{10,15}")) {
                return StubServer.fail(102, "invalid phone");
            }
            Client c = clients.computeIfAbsent(r.param("phone"), this::newClient);
            c.firstName = r.param("first_name");
            if (c.token == null) {
                c.token = UUID.randomUUID().toString();
            }
            c.device = r.param("info_client");
            return tokenReply(c.token);
        });
        server.route("/api/client_info", r -> {
            Client c = byToken(r.param("token"));
            if (c == null) {
                return StubServer.fail(SESSION_EXPIRED, "session expired");
            }
            JsonObject data = new JsonObject();
            data.addProperty("balance", c.balance);
            data.addProperty("bonus_balance", c.bonusBalance);
            data.addProperty("use_cashless", c.useCashless);
            data.addProperty("can_use_bonus", c.useBonus);
            data.addProperty("referral_code", c.referralCode);
            data.addProperty("invite_referral_code", c.inviteCode);
            data.addProperty("invite_referral_code_used", c.inviteCodeUsed);
            data.addProperty("email", c.email);
            data.addProperty("use_email_informing", c.useEmailInforming);
            return StubServer.ok(data);
        });
        server.route("/api/crew_groups", r -> {
            JsonObject data = new JsonObject();
            data.add("crew_groups", crewGroups);
            JsonObject reply = StubServer.ok(data);
            reply.addProperty("timestamp", crewGroupsTimestamp);
            return reply;
        });
        server.route("/api/referral/check_code", r -> {
            Client c = byToken(r.param("token"));
            if (c == null) {
                return StubServer.fail(SESSION_EXPIRED, "session expired");
            }
            String code = r.param("code");
            JsonObject data = new JsonObject();
            Client referrer = null;
            for (Client other : clients.values()) {
                if (other != c && code != null && code.equalsIgnoreCase(other.referralCode)) {
                    referrer = other;
                }
            }
            if (referrer != null && !c.inviteCodeUsed) {
                c.inviteCode = referrer.referralCode;
                data.addProperty("type", "referral");
                data.addProperty("value", 100);
            } else if (code != null && promoCodes.containsKey(code.toUpperCase())) {
                data.addProperty("type", "promo");
                data.addProperty("value", promoCodes.get(code.toUpperCase()));
                data.addProperty("token", "promo-" + code.toUpperCase() + "-" + c.phone);
            } else {
                data.addProperty("type", "unknown");
            }
            return StubServer.ok(data);
        });
    }

    /** The last code made for a phone, as the SMS would have carried it. */
    public String codeFor(String phone) {
        return clients.containsKey(phone) ? clients.get(phone).code : null;
    }

    private Client newClient(String phone) {
        Client c = new Client();
        c.phone = phone;
        c.referralCode = "R" + Math.abs(phone.hashCode() % 100000);
        return c;
    }

    private Client byToken(String token) {
        if (token == null || expiredTokens.contains(token)) {
            return null;
        }
        for (Client c : clients.values()) {
            if (token.equals(c.token)) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject tokenReply(String token) {
        JsonObject data = new JsonObject();
        data.addProperty("auth_token", token);
        return StubServer.ok(data);
    }

    private void addGroup(int id, int cityId, String name) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("city_id", cityId);
        group.addProperty("name", name);
        crewGroups.add(group);
    }
}
