/*
 * Stand-in for the taxi company's server (see StubServer): the client's language options, news per
 * service and push registration of devices.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ContentEndpoints {

    /** The language last sent by each app (by its hash). */
    public final Map<String, String> languages = new HashMap<>();
    /** News per service (profile id). */
    public final Map<String, List<JsonObject>> news = new HashMap<>();
    /** Registered devices: device id to the client token it was registered with. */
    public final Map<String, String> devices = new HashMap<>();
    /** Devices that turned pushes off. */
    public final List<String> mutedDevices = new ArrayList<>();
    private long nextNewsId = 1;

    public ContentEndpoints(StubServer server) {
        server.addArea(this);
        server.route("/api/language_options", request -> {
            JsonElement options = request.json == null || !request.json.isJsonObject() ? null
                    : request.json.getAsJsonObject().get("options");
            if (request.param("hash") == null || options == null || !options.isJsonObject()
                    || !options.getAsJsonObject().has("language")) {
                return StubServer.fail(1, "no language");
            }
            String language = options.getAsJsonObject().get("language").getAsString();
            synchronized (this) {
                languages.put(request.param("hash"), language);
            }
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/news", request -> {
            String profileId = request.param("profile_id");
            if (profileId == null) {
                return StubServer.fail(1, "no profile_id");
            }
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject item : news.getOrDefault(profileId, new ArrayList<>())) {
                    list.add(item);
                }
            }
            return StubServer.ok(list);
        });
        server.route("/api/push/register", request -> {
            String deviceId = request.param("device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                return StubServer.fail(1, "no device_id");
            }
            synchronized (this) {
                devices.put(deviceId, request.token());
                mutedDevices.remove(deviceId);
                if ("false".equals(request.param("enabled"))) {
                    mutedDevices.add(deviceId);
                }
            }
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/push/unregister", request -> {
            synchronized (this) {
                devices.remove(request.param("device_id"));
                mutedDevices.remove(request.param("device_id"));
            }
            return StubServer.ok(new JsonObject());
        });
    }

    /** Publishes a news item for a service; returns it as the server lists it. */
    public synchronized JsonObject addNews(String profileId, String title, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("id", nextNewsId++);
        item.addProperty("key", UUID.randomUUID().toString());
        item.addProperty("title", title);
        item.addProperty("text", text);
        item.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        news.computeIfAbsent(profileId, id -> new ArrayList<>()).add(item);
        return item;
    }
}
