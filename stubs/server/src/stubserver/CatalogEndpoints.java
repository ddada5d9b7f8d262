/*
 * Stand-in for the taxi company's server (see StubServer): the catalogue of services (profiles)
 * with their cities and city boundaries, each service's settings and customization (work status,
 * minimum app version, keyed settings) and its tariff requirements. Each catalogue profile carries
 * the current version (timestamp) of these and of the crew groups and company config, so that the
 * app knows when its stored copies are stale.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CatalogEndpoints {

    /** A service with its cities, settings and tariff. */
    public static class Profile {
        public final String id;
        public String name;
        public String companyId;
        public String phone;
        public final JsonArray cities = new JsonArray();
        public int workStatus;
        public int minVersion = 1;
        public final JsonObject settings = new JsonObject();
        public long customizationTimestamp = 1;
        public boolean accelerationEnabled = true;
        public final JsonArray requirements = new JsonArray();
        public long tariffsTimestamp = 1;

        Profile(String id) {
            this.id = id;
        }

        /** Adds a city; the boundary is a list of {lat, lon} points. */
        public Profile city(int id, String name, boolean enabled, double[]... boundary) {
            JsonObject city = new JsonObject();
            city.addProperty("id", id);
            city.addProperty("name", name);
            city.addProperty("enabled", enabled);
            JsonArray points = new JsonArray();
            for (double[] p : boundary) {
                JsonArray point = new JsonArray();
                point.add(p[0]);
                point.add(p[1]);
                points.add(point);
            }
            city.add("boundary", points);
            cities.add(city);
            return this;
        }

        /** Changes a setting and gives the customization a new version. */
        public synchronized void setting(String key, Object value) {
            settings.add(key, StubServer.GSON.toJsonTree(value));
            customizationTimestamp++;
        }
    }

    public final Map<String, Profile> profiles = new LinkedHashMap<>();
    public boolean metricaEnabled;
    public String metricaApiKey;

    private final StubServer server;

    public CatalogEndpoints(StubServer server) {
        this.server = server;
        server.addArea(this);
        Profile profile = addProfile("1", "Такси Центр", "1", "+79000000001");
        profile.city(1, "Северск", true, new double[]{56.55, 84.80}, new double[]{56.55, 85.00},
                new double[]{56.65, 85.00}, new double[]{56.65, 84.80});
        requirement(profile, 1, "Детское кресло", 100, 0);
        requirement(profile, 2, "Ускорить подачу", 50, 0);

        server.route("/api/catalog", request -> StubServer.ok(catalog()));
        server.route("/api/customization", request -> {
            Profile p = profiles.get(request.param("profile"));
            if (p == null) {
                return StubServer.fail(2, "unknown profile");
            }
            JsonObject data = new JsonObject();
            data.addProperty("timestamp", p.customizationTimestamp);
            data.addProperty("work_status", p.workStatus);
            data.addProperty("min_version", p.minVersion);
            data.add("settings", p.settings);
            return StubServer.ok(data);
        });
        server.route("/api/tariff_settings", request -> {
            Profile p = profiles.get(request.param("profile"));
            if (p == null) {
                return StubServer.fail(2, "unknown profile");
            }
            JsonObject data = new JsonObject();
            data.addProperty("timestamp", p.tariffsTimestamp);
            data.addProperty("acceleration_enabled", p.accelerationEnabled);
            data.add("requirements", p.requirements);
            return StubServer.ok(data);
        });
    }

    /** Adds a service with the default settings that the app reads by key. */
    public Profile addProfile(String id, String name, String companyId, String phone) {
        Profile p = new Profile(id);
        p.name = name;
        p.companyId = companyId;
        p.phone = phone;
        JsonObject s = p.settings;
        s.addProperty("phone_mask", "+7 (###) ###-##-##");
        s.addProperty("phone_regexp", "^\\+7 \\(\\d{3}\\) \\d{3}-\\d{2}-\\d{2}$");
        s.addProperty("forced_registration", false);
        s.addProperty("fast_auth_verify_disabled", false);
        s.addProperty("use_call_for_auth_code", false);
        s.addProperty("privacy_policy_version", 1);
        s.addProperty("email_for_sending_check", 2);
        s.addProperty("about_app", "<p>" + name + "</p>");
        s.addProperty("use_bonus", true);
        s.addProperty("use_cashless", true);
        s.addProperty("cashless_enabled", true);
        s.addProperty("show_crews", true);
        s.addProperty("orders_button_enabled", true);
        s.addProperty("high_accuracy_location", true);
        s.addProperty("geocoding_mode", 1);
        s.addProperty("geocoding_yandex_key", "stub-yandex-key");
        s.addProperty("geocoding_2gis_key", "stub-2gis-key");
        s.addProperty("geocoding_default_region", "Тестоград");
        s.addProperty("geocoding_region", "");
        s.addProperty("geocoding_search_limit", 5);
        profiles.put(id, p);
        return p;
    }

    public void requirement(Profile p, long id, String name, double cost, int crewGroupId) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", name);
        item.addProperty("cost", cost);
        item.addProperty("crew_group_id", crewGroupId);
        p.requirements.add(item);
        p.tariffsTimestamp++;
    }

    /** The cost of the first service's requirement with this id, 0 if there is none. */
    public double requirementCost(long id) {
        for (Profile p : profiles.values()) {
            for (JsonElement item : p.requirements) {
                if (item.getAsJsonObject().get("id").getAsLong() == id) {
                    return item.getAsJsonObject().get("cost").getAsDouble();
                }
            }
        }
        return 0;
    }

    private JsonObject catalog() {
        AccountEndpoints accounts = server.area(AccountEndpoints.class);
        CompanyEndpoints companies = server.area(CompanyEndpoints.class);
        JsonArray list = new JsonArray();
        for (Profile p : profiles.values()) {
            JsonObject profile = new JsonObject();
            profile.addProperty("id", p.id);
            profile.addProperty("name", p.name);
            profile.addProperty("company_id", p.companyId);
            profile.addProperty("phone", p.phone);
            profile.add("cities", p.cities);
            profile.addProperty("customization_timestamp", p.customizationTimestamp);
            profile.addProperty("tariffs_timestamp", p.tariffsTimestamp);
            profile.addProperty("crew_groups_timestamp", accounts == null ? 0 : accounts.crewGroupsTimestamp);
            profile.addProperty("config_timestamp", companies == null ? 0 : companies.timestamp(p.companyId));
            list.add(profile);
        }
        JsonObject metrica = new JsonObject();
        metrica.addProperty("enabled", metricaEnabled);
        metrica.addProperty("api_key", metricaApiKey);
        JsonObject data = new JsonObject();
        data.add("profiles", list);
        data.add("metrica", metrica);
        return data;
    }
}
