/*
 * Stand-in for the taxi company's server (see StubServer): the client's saved bank cards (list, add
 * through the bank's web form or in the app with an SMS code, delete), card payments of an order
 * with authorisation ("amount": the client enters the sum held on the card; "web_form": the bank's
 * page), the split of the payment, the order's payment calculation and the card agreement text.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PaymentEndpoints {

    /** Card payment settings sent with the card list. Tests may change them. */
    public final JsonObject settings = new JsonObject();
    /** Card commission in percent, added by card_cost. */
    public double commissionPercent = 2;
    /** How new payments are authorised: "amount", "web_form" or "none". */
    public String authType = "amount";
    /** The last SMS code "sent" to the client (also logged). */
    public String lastSmsCode;
    /** Payment calculation per order id; tests or the order flow put them here. */
    public final Map<Long, JsonObject> calculations = new HashMap<>();

    public final Map<String, List<JsonObject>> cards = new HashMap<>();
    public final Map<String, Payment> payments = new LinkedHashMap<>();
    private final Map<String, JsonObject> bindings = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    public static class Payment {
        public String id;
        public String token;
        public long orderId;
        public String cardId;
        public double amount;
        public String status;
        public String authType;
        /** The sum held on the card; the "amount" authorisation must name it. */
        public double held;

        JsonObject toJson(String host) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("status", status);
            o.addProperty("amount", String.format(Locale.US, "%.2f", amount));
            o.addProperty("auth_type", authType);
            if ("web_form".equals(authType)) {
                o.addProperty("auth_data", "http://" + host + "/payment/auth?payment_id=" + id);
            }
            return o;
        }
    }

    public PaymentEndpoints(StubServer server) {
        server.addArea(this);
        settings.addProperty("cards_enabled", true);
        settings.addProperty("card_mode", "application");
        settings.addProperty("max_cards", 5);
        settings.addProperty("agreement_required", true);
        settings.addProperty("agreement_link", "Соглашение об оплате картой");
        settings.addProperty("card_commission", "2%");
        settings.addProperty("currency_format", "%.2f ₽");
        settings.addProperty("distance_unit", "км");
        settings.addProperty("time_unit", "мин");
        settings.addProperty("cashless_enabled", true);
        settings.addProperty("payment_allowed", true);

        server.route("/api/cards", r -> {
            JsonObject data = new JsonObject();
            data.add("cards", publicCards(r.token()));
            data.add("settings", settings);
            return StubServer.ok(data);
        });
        server.route("/api/cards/add", this::addCard);
        server.route("/api/cards/confirm", r -> {
            JsonObject binding = bindings.get(r.param("request_id"));
            if (binding == null || !binding.get("token").getAsString().equals(r.token())
                    || !binding.get("code").getAsString().equals(r.param("code"))) {
                return StubServer.fail(1, "wrong confirmation code");
            }
            bindings.remove(r.param("request_id"));
            return cardReply(saveCard(r.token(), binding.get("number").getAsString()));
        });
        server.route("/cards/form", r -> {
            JsonObject binding = bindings.get(r.param("request_id"));
            if (binding == null) {
                return html(404, "Заявка не найдена");
            }
            String number = r.param("number");
            if (number == null) {
                return html(200, "<form method='post'><input name='number'><input name='expiry'>"
                        + "<input name='cvc'><input name='holder'><button>Привязать</button></form>");
            }
            // Only the number is checked, as 13 to 19 digits, and the expiry, CVC and holder
            // fields of the form are ignored, with no bank asked, unlike a real card binding,
            // where the bank checks the card before it is saved.
            if (!validNumber(number)) {
                return html(200, "Неверный номер карты");
            }
            bindings.remove(r.param("request_id"));
            saveCard(binding.get("token").getAsString(), number);
            return html(200, "Карта привязана");
        });
        server.route("/api/cards/delete", r -> {
            List<JsonObject> list = cardsOf(r.token());
            boolean removed = list.removeIf(c -> c.get("id").getAsString().equals(r.param("card_id")));
            return removed ? StubServer.ok(new JsonObject()) : StubServer.fail(404, "no such card");
        });
        server.route("/api/cards/agreement", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("text", "<html><body><h3>Соглашение об оплате банковской картой</h3>"
                    + "<p>Данные карты передаются банку и не хранятся у службы такси.</p></body></html>");
            return StubServer.ok(data);
        });

        server.route("/api/payment/card_cost", r -> {
            if (findCard(r.token(), r.param("card_id")) == null) {
                return StubServer.fail(404, "no such card");
            }
            double price = Double.parseDouble(r.param("price"));
            JsonObject data = new JsonObject();
            data.addProperty("id", r.param("card_id"));
            data.addProperty("amount", String.format(Locale.US, "%.2f", price * (1 + commissionPercent / 100)));
            return StubServer.ok(data);
        });
        server.route("/api/payment/request", r -> requestPayment(r, server.area(OrderEndpoints.class)));
        server.route("/api/payment/authorize", r -> {
            Payment p = payment(r);
            if (p == null) {
                return StubServer.fail(404, "no such payment");
            }
            if ("auth_required".equals(p.status) && "amount".equals(p.authType)) {
                boolean right;
                try {
                    right = Math.abs(Double.parseDouble(r.param("code").replace(',', '.')) - p.held) < 0.005;
                } catch (NumberFormatException | NullPointerException e) {
                    right = false;
                }
                p.status = right ? "authorized" : "failed";
                StubServer.log("payment " + p.id + " " + p.status);
            }
            return StubServer.ok(p.toJson(r.header("Host")));
        });
        server.route("/payment/auth", r -> {
            Payment p = payments.get(r.param("payment_id"));
            if (p == null || !"auth_required".equals(p.status)) {
                return html(404, "Платёж не найден");
            }
            // Opening this page confirms the payment at once, with no card data and no token
            // check, so anyone with a pending payment id can mark it authorized.
            p.status = "authorized";
            return html(200, "Оплата подтверждена");
        });
        server.route("/api/payment/status", r -> {
            Payment p = payment(r);
            return p == null ? StubServer.fail(404, "no such payment") : StubServer.ok(p.toJson(r.header("Host")));
        });
        server.route("/api/payment/order", r -> {
            Payment last = null;
            for (Payment p : payments.values()) {
                if (p.token.equals(r.token()) && String.valueOf(p.orderId).equals(r.param("order_id"))) {
                    last = p;
                }
            }
            // An order without a card payment: an empty payment, no error.
            return StubServer.ok(last == null ? new JsonObject() : last.toJson(r.header("Host")));
        });
        server.route("/api/payment/calculation", r -> {
            long orderId = Long.parseLong(r.param("order_id"));
            JsonObject calc = orderCalculation(server.area(OrderEndpoints.class), orderId, r.token());
            if (calculations.containsKey(orderId)) {
                calculations.get(orderId).entrySet().forEach(e -> calc.add(e.getKey(), e.getValue()));
            }
            return calc.size() == 0 ? StubServer.fail(404, "not calculated") : StubServer.ok(calc);
        });
        server.route("/api/payment/distribute", r -> {
            long orderId = Long.parseLong(r.param("order_id"));
            JsonObject calc = calculations.computeIfAbsent(orderId, id -> new JsonObject());
            for (String key : new String[]{"cash", "card", "discount", "tip"}) {
                calc.addProperty(key, Double.parseDouble(r.param(key)));
            }
            if (Boolean.parseBoolean(r.param("pay"))) {
                calc.addProperty("paid", true);
                calc.addProperty("stage", "paid");
                // A paid trip is over: the order closes.
                OrderEndpoints orders = server.area(OrderEndpoints.class);
                OrderEndpoints.Order order = order(orders, orderId);
                if (order != null && "calc_completed".equals(order.state)) orders.advance(orderId);
            }
            return StubServer.ok(new JsonObject());
        });
    }

    private Object addCard(StubServer.Request r) {
        String token = r.token();
        String number = r.param("number") == null ? "" : r.param("number").replace(" ", "");
        String requestId = "b" + nextId++;
        JsonObject binding = new JsonObject();
        binding.addProperty("token", token);
        JsonObject data = new JsonObject();
        data.addProperty("request_id", requestId);
        if (number.isEmpty()) {
            data.addProperty("address", "http://" + r.header("Host") + "/cards/form?request_id=" + requestId);
            data.addProperty("confirmation", "web");
        } else {
            if (!validNumber(number)) {
                return StubServer.fail(2, "invalid card number");
            }
            for (JsonObject card : cardsOf(token)) {
                if (card.get("number").getAsString().equals(number)) {
                    return cardReply(card);
                }
            }
            // The code is only made up here and written to the log with the card's last four
            // digits, and no SMS is ever sent, so tests read it from lastSmsCode or the log.
            lastSmsCode = String.format(Locale.US, "%04d", random.nextInt(10000));
            StubServer.log("SMS to the client: code " + lastSmsCode + " confirms card *" + number.substring(number.length() - 4));
            binding.addProperty("number", number);
            binding.addProperty("code", lastSmsCode);
            data.addProperty("confirmation", "sms");
        }
        bindings.put(requestId, binding);
        return StubServer.ok(data);
    }

    /** The order with this id, null if there is none or the server has no order area. */
    private static OrderEndpoints.Order order(OrderEndpoints orders, long orderId) {
        return orders == null ? null : orders.orders.get(orderId);
    }

    /** The cost of an order of the order area, once the trip has been calculated. */
    private static JsonObject orderCalculation(OrderEndpoints orders, long orderId, String token) {
        JsonObject calc = new JsonObject();
        OrderEndpoints.Order order = order(orders, orderId);
        if (order == null || !token.equals(order.token)) {
            return calc;
        }
        boolean calculated = "calc_completed".equals(order.state) || "finished".equals(order.state);
        calc.addProperty("calculation_available", calculated);
        calc.addProperty("stage", calculated ? "calculated" : "trip");
        calc.addProperty("price", order.cost);
        calc.addProperty("distance", order.distanceKm);
        calc.addProperty("duration", Math.round(order.distanceKm / OrderEndpoints.SPEED_KMH * 3600));
        calc.addProperty("surge", orders.surge > 1);
        calc.addProperty("completed", "finished".equals(order.state));
        return calc;
    }

    /** A card payment also makes the order's payment type "card" with that card. */
    private Object requestPayment(StubServer.Request r, OrderEndpoints orders) {
        String token = r.token();
        String cardId = r.param("card_id");
        if (findCard(token, cardId) == null) {
            return StubServer.fail(404, "no such card");
        }
        long orderId = Long.parseLong(r.param("order_id"));
        double amount = Double.parseDouble(r.param("amount"));
        OrderEndpoints.Order order = order(orders, orderId);
        if (order != null && order.token.equals(token)) {
            order.paymentType = "card";
            order.paymentCard = cardId;
        }
        for (Payment p : payments.values()) {
            if (p.token.equals(token) && p.orderId == orderId && p.cardId.equals(cardId)
                    && Math.abs(p.amount - amount) < 0.005 && !"failed".equals(p.status)) {
                return StubServer.ok(p.toJson(r.header("Host")));
            }
        }
        Payment p = new Payment();
        p.id = "p" + nextId++;
        p.token = token;
        p.orderId = orderId;
        p.cardId = cardId;
        p.amount = amount;
        p.authType = authType;
        p.status = "none".equals(authType) ? "authorized" : "auth_required";
        // No bank holds anything, and the held sum is a random 100 to 999 hundredths, for example
        // 437 gives 4.37, known only here and in the log line below. The authorize route accepts
        // the client's entry when it is within 0.005 of it, with a comma taken as a decimal point.
        p.held = (100 + random.nextInt(900)) / 100.0;
        if ("amount".equals(authType)) {
            StubServer.log("bank: " + String.format(Locale.US, "%.2f", p.held) + " held on card " + cardId + " for payment " + p.id);
        }
        payments.put(p.id, p);
        return StubServer.ok(p.toJson(r.header("Host")));
    }

    private Payment payment(StubServer.Request r) {
        Payment p = payments.get(r.param("payment_id"));
        return p != null && p.token.equals(r.token()) ? p : null;
    }

    private static boolean validNumber(String number) {
        return number.matches("\\d{13,19}");
    }

    private List<JsonObject> cardsOf(String token) {
        return cards.computeIfAbsent(token, t -> new ArrayList<>());
    }

    private JsonObject findCard(String token, String id) {
        for (JsonObject card : cardsOf(token)) {
            if (card.get("id").getAsString().equals(id)) {
                return card;
            }
        }
        return null;
    }

    private JsonObject saveCard(String token, String number) {
        JsonObject card = new JsonObject();
        card.addProperty("id", "c" + nextId++);
        card.addProperty("number", number);
        card.addProperty("title", "•••• " + number.substring(number.length() - 4));
        // The brand comes from the first digit alone, 4 for visa and 5 for mastercard, while real
        // Mastercard numbers also start 2221 to 2720, which this stub reports as "other".
        card.addProperty("brand", number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : "other");
        cardsOf(token).add(card);
        return card;
    }

    private JsonArray publicCards(String token) {
        JsonArray list = new JsonArray();
        for (JsonObject card : cardsOf(token)) {
            list.add(publicCard(card));
        }
        return list;
    }

    private static JsonObject publicCard(JsonObject card) {
        JsonObject copy = card.deepCopy();
        copy.remove("number");
        return copy;
    }

    private static JsonObject cardReply(JsonObject card) {
        JsonObject data = new JsonObject();
        data.add("card", publicCard(card));
        return StubServer.ok(data);
    }

    private static StubServer.Reply html(int status, String body) {
        return new StubServer.Reply(status, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
