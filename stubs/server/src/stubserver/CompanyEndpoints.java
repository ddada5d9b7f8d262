/*
 * Stand-in for the taxi company's server (see StubServer): the taxi company config (phones, tariffs
 * text, contact e-mail) per company, asked for by the company id as the token.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanyEndpoints {

    /** Company id to {"timestamp": n, "data": {...}}; the timestamp changes with the config. */
    private final Map<String, JsonObject> configs = new ConcurrentHashMap<>();

    public CompanyEndpoints(StubServer server) {
        server.addArea(this);
        put("1", "+7 900 000-00-01, +7 900 000-00-02", "<h3>Тарифы</h3><p>Посадка 100, км 20</p>",
                "office@taxi.example");
        put("2", "+7 900 000-00-21", "", "info@taxi2.example");
        server.route("/api/config", request -> {
            String token = request.token();
            if (token.isEmpty()) {
                return StubServer.fail(1, "token required");
            }
            JsonObject config = configs.get(token);
            if (config == null) {
                return StubServer.fail(2, "unknown company " + token);
            }
            JsonObject reply = StubServer.ok(config.get("data"));
            reply.add("timestamp", config.get("timestamp"));
            return reply;
        });
    }

    /** Sets a company's config and gives it a new timestamp. */
    public synchronized long put(String companyId, String phones, String tariffs, String email) {
        JsonObject contact = new JsonObject();
        contact.addProperty("email", email);
        JsonObject data = new JsonObject();
        data.addProperty("phones", phones);
        data.addProperty("tariffs", tariffs);
        data.add("contact_info", contact);
        long timestamp = Math.max(System.currentTimeMillis(), timestamp(companyId) + 1);
        JsonObject config = new JsonObject();
        config.addProperty("timestamp", timestamp);
        config.add("data", data);
        configs.put(companyId, config);
        return timestamp;
    }

    /** The timestamp of a company's config (0 if none): the catalogue gives it with each profile. */
    public synchronized long timestamp(String companyId) {
        JsonObject config = configs.get(companyId);
        return config == null ? 0 : config.get("timestamp").getAsLong();
    }
}
