/*
 * Stand-in for the taxi company's server (see StubServer): orders. Prices a route from its length
 * and the car class's tariff, creates orders and moves them through their states with time (or at
 * once through advance()), answers cancel, accept, "client is coming", accelerations, availability,
 * orders by ids, the crews near a point and a crew's photo. State is in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class OrderEndpoints {

    public static final int CREW_UNAVAILABLE = 100;
    public static final int CREW_NOT_FOUND = 101;
    public static final int DATA_ERROR = 102;
    public static final int WRONG_STATE = 103;

    /** The states an order passes through by itself, in order. "aborted" ends it early. */
    public static final List<String> LIFECYCLE = Arrays.asList(
            "new", "crew_assigned", "crew_at_place", "client_inside", "calc_completed", "finished");

    /** Crews are searched for within this distance of the departure. */
    public static final double CREW_RADIUS_KM = 5;
    /** Speed used for the time to arrive and the trip's duration. */
    public static final double SPEED_KMH = 30;

    public static class Crew {
        public int id;
        public String name;
        public String carNumber;
        public double lat;
        public double lon;
        public boolean busy;
    }

    public static class Point {
        public String address;
        public double lat;
        public double lon;
    }

    public static class Order {
        public long id;
        public String token;
        public String state = "new";
        public long stateSince = System.currentTimeMillis();
        public int crewGroup;
        public List<Point> route = new ArrayList<>();
        /** "cash", "card", "cashless" or "account": as created, or "card" once paid by card (PaymentEndpoints). */
        public String paymentType = "cash";
        public String paymentCard;
        public double distanceKm;
        public double cost;
        public Crew crew;
        public boolean clientComing;
        public String cancelReason;
        public List<Long> accelerations = new ArrayList<>();
    }

    /** Car class id → {fare at start, fare per km}; ids as in the crew groups (AccountEndpoints). */
    public final Map<Integer, double[]> tariffs = new HashMap<>();
    /** Demand factor applied to every price: above 1 is "increased", below 1 "reduced". */
    public double surge = 1.0;
    /** An order moves to its next state after this long in one state. */
    public long stepMillis = 20000;
    public final List<Crew> crews = new ArrayList<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public final List<String> log = new ArrayList<>();
    private long nextId = 1001;

    public OrderEndpoints(StubServer server) {
        server.addArea(this);
        tariffs.put(1, new double[]{99, 25});
        tariffs.put(2, new double[]{149, 35});
        tariffs.put(3, new double[]{299, 60});
        addCrew(7, "Иван", "А123ВС 77", 55.7530, 37.6200);
        addCrew(8, "Пётр", "М456ОР 77", 55.7600, 37.6100);
        addCrew(9, "Олег", "Е789КХ 99", 55.8500, 37.4000);

        server.route("/api/order/estimate", r -> {
            JsonObject body = r.json.getAsJsonObject();
            String error = checkRequest(body, 2);
            if (error != null) return StubServer.fail(DATA_ERROR, error);
            JsonObject data = new JsonObject();
            data.addProperty("kind", surge > 1 ? "increased" : surge < 1 ? "reduced" : "normal");
            data.addProperty("description", surge == 1 ? "" : "Спрос ×" + surge);
            data.addProperty("cost", price(body.get("crew_group").getAsInt(), routeKm(points(body))));
            return StubServer.ok(data);
        });
        server.route("/api/order/create", r -> {
            if (r.token().isEmpty()) return StubServer.fail(401, "no token");
            JsonObject body = r.json.getAsJsonObject();
            String error = checkRequest(body, 1);
            if (error != null) return StubServer.fail(DATA_ERROR, error);
            List<Point> route = points(body);
            if (nearestFreeCrew(route.get(0)) == null) return StubServer.fail(CREW_UNAVAILABLE, "no free crew");
            Order order = new Order();
            order.id = nextId++;
            order.token = r.param("token");
            order.crewGroup = body.get("crew_group").getAsInt();
            order.route = route;
            order.paymentType = empty(r.param("payment_account")) ? "cash" : r.param("payment_account");
            order.paymentCard = r.param("payment_card");
            order.distanceKm = routeKm(route);
            order.cost = price(order.crewGroup, order.distanceKm);
            orders.put(order.id, order);
            JsonObject data = new JsonObject();
            data.addProperty("order_id", order.id);
            return StubServer.ok(data);
        });
        server.route("/api/order/state", r -> {
            Order order = owned(r);
            return order == null ? StubServer.fail(CREW_NOT_FOUND, "no such order") : StubServer.ok(state(order));
        });
        server.route("/api/orders", r -> {
            JsonArray list = new JsonArray();
            for (String id : String.valueOf(r.param("ids")).split("[ ,]+")) {
                Order order = id.matches("\\d+") ? orders.get(Long.parseLong(id)) : null;
                if (order != null && order.token.equals(r.param("token"))) list.add(state(order));
            }
            return StubServer.ok(list);
        });
        server.route("/api/order/cancel", r -> {
            Order order = owned(r);
            if (order == null) return StubServer.fail(CREW_NOT_FOUND, "no such order");
            if (!abort(order.id, "Заказ отменён клиентом")) return StubServer.fail(WRONG_STATE, "order is over");
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/order/accept", r -> {
            Order order = owned(r);
            if (order == null) return StubServer.fail(CREW_NOT_FOUND, "no such order");
            if (isOver(order)) return StubServer.fail(WRONG_STATE, "order is over");
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/order/coming", r -> {
            Order order = owned(r);
            if (order == null) return StubServer.fail(CREW_NOT_FOUND, "no such order");
            if (!"crew_at_place".equals(order.state)) return StubServer.fail(WRONG_STATE, "the crew is not there yet");
            order.clientComing = true;
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/order/update", r -> {
            Order order = owned(r);
            if (order == null) return StubServer.fail(CREW_NOT_FOUND, "no such order");
            // Accelerations help only while the crew is still being searched for.
            boolean access = "new".equals(order.state);
            if (access) {
                // The order's cost carries the cost of the accelerations chosen.
                CatalogEndpoints catalog = server.area(CatalogEndpoints.class);
                for (long id : order.accelerations) order.cost -= catalog.requirementCost(id);
                order.accelerations.clear();
                for (String id : String.valueOf(r.param("accelerations")).split(",")) {
                    if (id.matches("\\d+")) order.accelerations.add(Long.parseLong(id));
                }
                for (long id : order.accelerations) order.cost += catalog.requirementCost(id);
            }
            JsonObject data = new JsonObject();
            data.addProperty("access", access);
            return StubServer.ok(data);
        });
        server.route("/api/order/availability", r -> {
            Order order = owned(r);
            if (order == null) return StubServer.fail(CREW_NOT_FOUND, "no such order");
            String crewId = r.param("crew_id");
            boolean available = false;
            for (Crew crew : crews) {
                available |= crewId == null ? freeNear(crew, order.route.get(0))
                        : !crew.busy && String.valueOf(crew.id).equals(crewId);
            }
            JsonObject data = new JsonObject();
            data.addProperty("available", available);
            return StubServer.ok(data);
        });
        server.route("/api/order/log", r -> {
            log.add(r.param("event_type") + ": " + r.param("message"));
            return StubServer.ok(new JsonObject());
        });
        server.route("/api/crews", r -> {
            Point near = new Point();
            near.lat = Double.parseDouble(r.param("lat"));
            near.lon = Double.parseDouble(r.param("lon"));
            JsonArray list = new JsonArray();
            for (Crew crew : crews) {
                if (freeNear(crew, near)) list.add(crewJson(crew));
            }
            return StubServer.ok(list);
        });
        server.route("/api/crew/photo", r -> {
            String id = r.param("crew_id");
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x3F51B5 + (id == null ? 0 : id.hashCode() * 40)));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(28, 14, 40, 40);
            g.fillRect(18, 60, 60, 36);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new StubServer.Reply(200, "image/png", out.toByteArray());
        });
    }

    public void addCrew(int id, String name, String carNumber, double lat, double lon) {
        Crew crew = new Crew();
        crew.id = id;
        crew.name = name;
        crew.carNumber = carNumber;
        crew.lat = lat;
        crew.lon = lon;
        crews.add(crew);
    }

    /** Moves the order to its next state now (tests use it instead of waiting). */
    public synchronized void advance(long orderId) {
        Order order = orders.get(orderId);
        int index = LIFECYCLE.indexOf(order.state);
        if (index < 0 || index == LIFECYCLE.size() - 1) return;
        order.state = LIFECYCLE.get(index + 1);
        order.stateSince = System.currentTimeMillis();
        if ("crew_assigned".equals(order.state)) {
            order.crew = nearestFreeCrew(order.route.get(0));
            if (order.crew == null) {
                abort(orderId, "Нет свободных машин");
                return;
            }
            order.crew.busy = true;
        } else if ("crew_at_place".equals(order.state)) {
            order.crew.lat = order.route.get(0).lat;
            order.crew.lon = order.route.get(0).lon;
        } else if ("finished".equals(order.state)) {
            order.crew.busy = false;
        }
    }

    /** Aborts an order that is not over yet; false when it is. */
    public synchronized boolean abort(long orderId, String reason) {
        Order order = orders.get(orderId);
        if (isOver(order)) return false;
        order.state = "aborted";
        order.cancelReason = reason;
        if (order.crew != null) order.crew.busy = false;
        return true;
    }

    private static boolean isOver(Order order) {
        return "finished".equals(order.state) || "aborted".equals(order.state);
    }

    /** The order of the request's order_id, if the token owns it; its state first catches up with time. */
    private synchronized Order owned(StubServer.Request r) {
        String id = r.param("order_id");
        Order order = id != null && id.matches("\\d+") ? orders.get(Long.parseLong(id)) : null;
        if (order == null || !order.token.equals(r.param("token"))) return null;
        while (!isOver(order) && System.currentTimeMillis() - order.stateSince >= stepMillis) {
            advance(order.id);
        }
        return order;
    }

    private JsonObject state(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("order_id", order.id);
        data.addProperty("order_number", "Z-" + order.id);
        data.addProperty("state", order.state);
        data.addProperty("is_prior", false);
        if (order.crew != null) {
            data.add("crew", crewJson(order.crew));
            if ("crew_assigned".equals(order.state)) {
                double km = km(order.route.get(0), order.crew.lat, order.crew.lon);
                data.addProperty("time_to_arrive", Math.max(1, Math.round(km / SPEED_KMH * 60)));
            }
        }
        data.add("departure", pointJson(order.route.get(0)));
        if (order.route.size() > 1) data.add("arrival", pointJson(order.route.get(order.route.size() - 1)));
        data.addProperty("distance", Math.round(order.distanceKm * 100) / 100.0);
        data.addProperty("duration", Math.round(order.distanceKm / SPEED_KMH * 3600));
        data.addProperty("cost", order.cost);
        data.addProperty("payment_type", order.paymentType);
        if (order.paymentCard != null) data.addProperty("payment_card", order.paymentCard);
        data.addProperty("closed", "finished".equals(order.state));
        if (order.cancelReason != null) data.addProperty("cancel_reason", order.cancelReason);
        return data;
    }

    /** Why the request can't be served, or null: the car class and the route's points are checked. */
    private String checkRequest(JsonObject body, int minPoints) {
        JsonElement group = body.get("crew_group");
        if (group == null || !tariffs.containsKey(group.getAsInt())) return "unknown car class";
        List<Point> route = points(body);
        if (route.size() < minPoints) return "the route needs " + minPoints + " points with coordinates";
        return null;
    }

    /** The route's points up to the first one without coordinates. */
    private static List<Point> points(JsonObject body) {
        List<Point> route = new ArrayList<>();
        if (!body.has("addresses")) return route;
        for (JsonElement e : body.getAsJsonArray("addresses")) {
            JsonObject a = e.getAsJsonObject();
            Point p = new Point();
            p.address = a.has("address") && !a.get("address").isJsonNull() ? a.get("address").getAsString() : "";
            p.lat = a.has("lat") ? a.get("lat").getAsDouble() : 0;
            p.lon = a.has("lon") ? a.get("lon").getAsDouble() : 0;
            if (p.lat == 0 && p.lon == 0) break;
            route.add(p);
        }
        return route;
    }

    private double price(int crewGroup, double km) {
        double[] tariff = tariffs.get(crewGroup);
        return Math.round((tariff[0] + tariff[1] * km) * surge);
    }

    private static double routeKm(List<Point> route) {
        double total = 0;
        for (int i = 1; i < route.size(); i++) {
            total += km(route.get(i - 1), route.get(i).lat, route.get(i).lon);
        }
        return total;
    }

    private static double km(Point a, double lat, double lon) {
        return StubServer.distanceKm(a.lat, a.lon, lat, lon);
    }

    /** A crew that is free and within CREW_RADIUS_KM of the point. */
    private static boolean freeNear(Crew crew, Point near) {
        return !crew.busy && km(near, crew.lat, crew.lon) <= CREW_RADIUS_KM;
    }

    private Crew nearestFreeCrew(Point near) {
        return crews.stream().filter(c -> freeNear(c, near))
                .min(Comparator.comparingDouble(c -> km(near, c.lat, c.lon))).orElse(null);
    }

    private static JsonObject crewJson(Crew crew) {
        JsonObject json = new JsonObject();
        json.addProperty("id", crew.id);
        json.addProperty("name", crew.name);
        json.addProperty("car_number", crew.carNumber);
        json.addProperty("lat", crew.lat);
        json.addProperty("lon", crew.lon);
        return json;
    }

    private static JsonObject pointJson(Point p) {
        JsonObject json = new JsonObject();
        json.addProperty("name", p.address);
        json.addProperty("address", p.address);
        json.addProperty("lat", p.lat);
        json.addProperty("lon", p.lon);
        return json;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
