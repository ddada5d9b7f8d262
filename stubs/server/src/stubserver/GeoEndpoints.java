/*
 * Stand-in for the taxi company's server (see StubServer): address search by text and the nearest
 * addresses to a point, in three forms: the taxi server's own (api/geocoding/...), the Yandex HTTP
 * geocoder's (/yandex/1.x/) and the 2GIS geocoder's (/2gis/3.0/items/geocode). All of them search one
 * address file, stubs/server/data/addresses.csv (city;street;house;lat;lon, no house = the street).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GeoEndpoints {

    public static final String DATA_FILE = "stubs/server/data/addresses.csv";

    public static class Place {
        public final String city;
        public final String street;
        public final String house;
        public final double lat;
        public final double lon;
        /** The words of the city and name, as search() compares them. */
        final List<String> words;

        Place(String[] f) {
            city = f[0];
            street = f[1];
            house = f[2].isEmpty() ? null : f[2];
            lat = Double.parseDouble(f[3]);
            lon = Double.parseDouble(f[4]);
            words = tokens(city + " " + name());
        }

        String name() {
            return house == null ? street : street + ", " + house;
        }
    }

    public final List<Place> places = new ArrayList<>();

    public GeoEndpoints(StubServer server) {
        server.addArea(this);
        try {
            for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
                String[] fields = line.split(";", -1);
                if (!line.startsWith("#") && fields.length >= 5) {
                    places.add(new Place(fields));
                }
            }
        } catch (IOException e) {
            StubServer.log("no address data: " + e);
        }
        server.route("/api/geocoding/search", r -> ownForm(search(join(r.param("text"), r.param("house"), r.param("city")),
                "true".equals(r.param("houses_only")), (int) number(r.param("limit"), 10))));
        server.route("/api/geocoding/nearby", r -> ownForm(nearest(number(r.param("lat"), 0),
                number(r.param("lon"), 0), number(r.param("radius"), 0), 10)));
        server.route("/yandex/1.x/", this::yandex);
        server.route("/2gis/3.0/items/geocode", this::doubleGis);
    }

    /** Every word of the text starts a word of the place, every number equals one of its numbers. */
    public List<Place> search(String text, boolean housesOnly, int limit) {
        List<String> query = tokens(text);
        return places.stream().filter(p -> !(housesOnly && p.house == null) && !query.isEmpty() && query.stream()
                .allMatch(t -> p.words.stream().anyMatch(w -> Character.isDigit(t.charAt(0))
                        ? w.equals(t) : w.startsWith(t) || t.length() < 2)))
                .limit(limit).collect(Collectors.toList());
    }

    /** Houses within radius metres (any distance when radius is 0), nearest first. */
    public List<Place> nearest(double lat, double lon, double radius, int limit) {
        return places.stream().filter(p -> p.house != null && (radius <= 0 || distance(p, lat, lon) <= radius))
                .sorted(Comparator.comparingDouble(p -> distance(p, lat, lon)))
                .limit(limit).collect(Collectors.toList());
    }

    private Object ownForm(List<Place> found) {
        JsonArray list = new JsonArray();
        for (Place p : found) {
            JsonObject item = new JsonObject();
            item.addProperty("kind", p.house == null ? "street" : "house");
            item.addProperty("name", p.name());
            item.addProperty("street", p.street);
            item.addProperty("house", p.house);
            item.addProperty("city", p.city);
            item.addProperty("lat", p.lat);
            item.addProperty("lon", p.lon);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("addresses", list);
        return StubServer.ok(data);
    }

    /** geocode=text, or "lon,lat" for the houses nearest to a point. */
    private Object yandex(StubServer.Request r) {
        // No apikey parameter is read, so every request gets an answer, unlike the Yandex
        // geocoder, which refuses a request without a valid key.
        String geocode = r.param("geocode") == null ? "" : r.param("geocode");
        int results = (int) number(r.param("results"), 10);
        String[] point = geocode.split("\\s*,\\s*");
        // In this stub, kind=house narrows only a text search and is ignored for a point, whereas
        // the Yandex geocoder applies kind only to reverse geocoding by a point.
        List<Place> found = geocode.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")
                ? nearest(Double.parseDouble(point[1]), Double.parseDouble(point[0]), 0, results)
                : search(geocode, "house".equals(r.param("kind")), results);
        JsonArray members = new JsonArray();
        for (Place p : found) {
            JsonArray components = new JsonArray();
            components.add(component("country", "Россия"));
            components.add(component("locality", p.city));
            components.add(component("street", p.street));
            if (p.house != null) {
                components.add(component("house", p.house));
            }
            JsonObject address = new JsonObject();
            address.addProperty("formatted", "Россия, " + p.city + ", " + p.name());
            address.add("Components", components);
            JsonObject meta = new JsonObject();
            meta.addProperty("kind", p.house == null ? "street" : "house");
            meta.addProperty("text", "Россия, " + p.city + ", " + p.name());
            meta.add("Address", address);
            JsonObject metaData = new JsonObject();
            metaData.add("GeocoderMetaData", meta);
            JsonObject pos = new JsonObject();
            pos.addProperty("pos", p.lon + " " + p.lat);
            JsonObject geo = new JsonObject();
            geo.add("metaDataProperty", metaData);
            geo.addProperty("name", p.name());
            geo.addProperty("description", p.city + ", Россия");
            geo.add("Point", pos);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geo);
            members.add(member);
        }
        // The collection has no metaDataProperty with the found and results counts, which the
        // Yandex geocoder puts beside featureMember.
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply;
    }

    private static JsonObject component(String kind, String name) {
        JsonObject c = new JsonObject();
        c.addProperty("kind", kind);
        c.addProperty("name", name);
        return c;
    }

    /** q=text, or point="lon,lat" with radius (metres) for the nearest houses. */
    private Object doubleGis(StubServer.Request r) {
        // No key parameter is read, unlike the 2GIS API, which needs a key with each request.
        int size = (int) number(r.param("page_size"), 10);
        List<Place> found;
        if (r.param("q") != null) {
            found = search(r.param("q"), false, size);
        } else {
            String[] point = r.param("point").split(",");
            found = nearest(Double.parseDouble(point[1]), Double.parseDouble(point[0]), number(r.param("radius"), 0), size);
        }
        JsonObject meta = new JsonObject();
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        if (found.isEmpty()) {
            meta.addProperty("code", 404);
            return reply;
        }
        meta.addProperty("code", 200);
        JsonArray items = new JsonArray();
        for (Place p : found) {
            JsonObject item = new JsonObject();
            item.addProperty("name", p.name());
            item.addProperty("full_name", p.city + ", " + p.name());
            item.addProperty("type", p.house == null ? "street" : "building");
            JsonObject geometry = new JsonObject();
            geometry.addProperty("selection", "POINT(" + p.lon + " " + p.lat + ")");
            item.add("geometry", geometry);
            JsonArray admDiv = new JsonArray();
            JsonObject city = new JsonObject();
            city.addProperty("type", "city");
            city.addProperty("name", p.city);
            admDiv.add(city);
            item.add("adm_div", admDiv);
            if (p.house != null) {
                JsonObject number = new JsonObject();
                number.addProperty("type", "street_number");
                number.addProperty("street", p.street);
                number.addProperty("number", p.house);
                JsonArray components = new JsonArray();
                components.add(number);
                JsonObject address = new JsonObject();
                address.add("components", components);
                item.add("address", address);
            }
            items.add(item);
        }
        JsonObject result = new JsonObject();
        // Here total is the number of items on this page, whereas 2GIS gives the count of all
        // matches across pages.
        result.addProperty("total", items.size());
        result.add("items", items);
        reply.add("result", result);
        return reply;
    }

    private static List<String> tokens(String text) {
        String cleaned = text.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\d/]+", " ").trim();
        return cleaned.isEmpty() ? new ArrayList<>() : Arrays.asList(cleaned.split(" "));
    }

    private static String join(String... parts) {
        return Arrays.stream(parts).filter(s -> s != null).collect(Collectors.joining(" "));
    }

    private static double number(String value, double defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : Double.parseDouble(value);
    }

    private static double distance(Place p, double lat, double lon) {
        return 1000 * StubServer.distanceKm(lat, lon, p.lat, p.lon);
    }
}
