/*
 * Stand-in for the taxi company's server, which can't be had here. A small working replacement on
 * the JDK's HttpServer and Gson: it keeps its state in memory and answers the endpoints that the
 * app calls in the {"code":0,"data":...} form that the app parses. Each area of the app has its own
 * endpoints class, listed in AREAS. Run alone with: java stubserver.StubServer [port]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StubServer {

    /** The port that the app's setting (res/values/config.xml) names. */
    public static final int DEFAULT_PORT = 18080;

    /** One entry per area of the app: each registers its routes and keeps its own state. */
    private static final List<Consumer<StubServer>> AREAS = Arrays.asList(
            // AREAS
            PaymentEndpoints::new,
            GeoEndpoints::new,
            OrderEndpoints::new,
            CatalogEndpoints::new,
            ContentEndpoints::new,
            AccountEndpoints::new,
            CompanyEndpoints::new,
            CoreEndpoints::new
    );

    public interface Handler {
        /** Returns the reply body: a JsonElement, a {@link Reply}, or any object that Gson writes. */
        Object handle(Request request) throws Exception;
    }

    /** A reply with its own HTTP status and content type. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public JsonElement json;

        /** A query or form parameter, else a top-level field of a JSON body, else null. */
        public String param(String name) {
            if (params.containsKey(name)) {
                return params.get(name);
            }
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has(name)
                    && !json.getAsJsonObject().get(name).isJsonNull()) {
                JsonElement e = json.getAsJsonObject().get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return null;
        }

        /** The client's token ("token" parameter), "" without one. */
        public String token() {
            return param("token") == null ? "" : param("token");
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public static final Gson GSON = new Gson();
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Class<?>, Object> areas = new HashMap<>();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        for (Consumer<StubServer> area : AREAS) {
            area.accept(this);
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a handler for a path, whatever the method. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Remembers an area object so that tests and other areas can reach its state. */
    public void addArea(Object area) {
        areas.put(area.getClass(), area);
    }

    @SuppressWarnings("unchecked")
    public <T> T area(Class<T> type) {
        return (T) areas.get(type);
    }

    public static JsonObject ok(Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return reply;
    }

    public static JsonObject fail(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("descr", message);
        return reply;
    }

    public static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request();
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        parseParams(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = request.header("Content-Type");
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType != null && contentType.contains("json")) {
                request.json = new JsonParser().parse(text);
            } else {
                parseParams(text, request.params);
            }
        }
        Handler handler = routes.get(path);
        Reply reply;
        try {
            if (handler == null) {
                reply = new Reply(404, "application/json", bytes(fail(404, "no route " + path)));
            } else {
                Object result = handler.handle(request);
                reply = result instanceof Reply ? (Reply) result
                        : new Reply(200, "application/json; charset=utf-8", bytes(result));
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            reply = new Reply(500, "application/json", bytes(fail(500, String.valueOf(e))));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private byte[] bytes(Object result) {
        String text = result instanceof JsonElement ? result.toString() : GSON.toJson(result);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseParams(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        log("listening on 127.0.0.1:" + port);
    }
}
