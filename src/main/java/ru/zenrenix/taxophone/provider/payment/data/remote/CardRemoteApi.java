/*
 * Wraps the server's card endpoints as blocking Retrofit calls, each reading the auth token at
 * call time. addCard returns either a bound Card or a CardData that needs confirmation, and
 * confirmCard finishes that with the request id. getCards also saves the card-payment settings
 * into PaymentSettings. pollCards repeats getCards to notice a card appearing or vanishing after
 * an outside step such as the bank page.
 */
package ru.zenrenix.taxophone.provider.payment.data.remote;

import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.payment.data.local.PaymentSettings;
import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.payment.model.CardAddResult;

/**
 * Запросы к серверу о банковских картах клиента. Все вызовы синхронные; отказ сервера даёт
 * IOException (удаление карты — false).
 */
public class CardRemoteApi {

    /**
     * GET requests carry the token as a query parameter and form POSTs carry it as a field;
     * addCard sends the card as a JSON body.
     */
    interface Service {
        @GET("api/cards")
        Call<JsonObject> getCards(@Query("token") String token);

        @POST("api/cards/add")
        Call<JsonObject> addCard(@Query("token") String token, @Body JsonObject card);

        @FormUrlEncoded
        @POST("api/cards/confirm")
        Call<JsonObject> confirmCard(@Field("token") String token, @Field("request_id") String requestId,
                                     @Field("code") String code);

        @FormUrlEncoded
        @POST("api/cards/delete")
        Call<JsonObject> deleteCard(@Field("token") String token, @Field("card_id") String cardId);
    }

    private static final long POLL_INTERVAL_MS = 2000L;

    private static final Gson gson = new Gson();

    private static Service service() {
        return ZenreNixApi.getInstance().create(Service.class);
    }

    private static String token() {
        return AuthManager.getInstance().getAuthToken();
    }

    /**
     * Начинает привязку карты. Пустые данные запрашивают страницу банка; уже сохранённая карта
     * возвращается как {@link Card}.
     */
    public static CardAddResult addCard(CardData cardData) throws IOException {
        JsonObject reply = ZenreNixApi.data(service().addCard(token(), gson.toJsonTree(cardData).getAsJsonObject()))
                .getAsJsonObject();
        // A reply holding a card object means the card is already bound. Otherwise the whole reply
        // is read as CardData, with request id, address and confirmation mode.
        if (reply.has("card")) {
            return gson.fromJson(reply.get("card"), Card.class);
        }
        return gson.fromJson(reply, CardData.class);
    }

    /**
     * Подтверждает привязку кодом из SMS.
     */
    public static Card confirmCard(CardData cardData, String code) throws IOException {
        // Only the request id from the earlier addCard reply is sent, together with the code; the
        // card fields are not sent again.
        JsonObject reply = ZenreNixApi.data(service().confirmCard(token(), cardData.getRequestId(), code)).getAsJsonObject();
        return gson.fromJson(reply.get("card"), Card.class);
    }

    /**
     * Удаляет карту; true, если сервер её удалил.
     */
    public static Boolean deleteCard(String cardId) throws IOException {
        JsonObject body = service().deleteCard(token(), cardId).execute().body();
        // Returns true only when the body exists, its code is 0 and it carries data. A body
        // lacking any of these gives false instead of an exception.
        return body != null && body.has("code") && body.get("code").getAsInt() == 0 && body.has("data");
    }

    /**
     * Список карт клиента. Вместе с ним приходят настройки оплаты картами, они сохраняются.
     */
    public static List<Card> getCards() throws IOException {
        JsonObject reply = ZenreNixApi.data(service().getCards(token())).getAsJsonObject();
        // Settings are saved only when the reply has them; otherwise the previously stored
        // settings stay in force.
        if (reply.has("settings")) {
            PaymentSettings.save(reply.getAsJsonObject("settings"));
        }
        return gson.fromJson(reply.get("cards"), new TypeToken<List<Card>>() {}.getType());
    }

    /**
     * Опрашивает список карт, пока их число не станет отличным от count или не выйдет время.
     * Второй элемент пары — изменился ли список.
     */
    public static Pair<List<Card>, Boolean> pollCards(int count, long timeoutMs) throws IOException {
        // Example: count 2, timeout 10000 ms. A first reply with 3 cards returns at once with
        // true. A list that stays at 2 is fetched about every 2 s until the deadline and then
        // returned with false. With timeout 0 only one request is made.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Card> cards = getCards();
            boolean changed = cards.size() != count;
            if (changed || System.currentTimeMillis() >= deadline) {
                return new Pair<>(cards, changed);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // On interruption the last fetched list is returned, marked unchanged.
                return new Pair<>(cards, false);
            }
        }
    }
}
