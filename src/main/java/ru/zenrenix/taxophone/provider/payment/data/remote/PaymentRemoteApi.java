/*
 * Wraps the card-payment endpoints as blocking Retrofit calls, each building the service and
 * reading the auth token when called. Most calls pass the unwrapped data through parse into a
 * Payment. rememberPayment stores a payment's id through PaymentPreferences under the current
 * order's id. loadCalculation returns the raw JSON that OrderPayment turns into its calculation.
 */
package ru.zenrenix.taxophone.provider.payment.data.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.payment.data.local.PaymentPreferences;
import ru.zenrenix.taxophone.provider.payment.model.Payment;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;

/**
 * Запросы оплаты заказа картой. Все вызовы синхронные; отказ сервера даёт IOException.
 */
public class PaymentRemoteApi {

    interface Service {
        @FormUrlEncoded
        @POST("api/payment/request")
        Call<JsonObject> requestPayment(@Field("token") String token, @Field("order_id") long orderId,
                                        @Field("card_id") String cardId, @Field("amount") double amount);

        @FormUrlEncoded
        @POST("api/payment/authorize")
        Call<JsonObject> authorize(@Field("token") String token, @Field("payment_id") String paymentId,
                                   @Field("code") String code);

        @GET("api/payment/order")
        Call<JsonObject> getOrderPayment(@Query("token") String token, @Query("order_id") long orderId);

        @GET("api/payment/status")
        Call<JsonObject> getStatus(@Query("token") String token, @Query("payment_id") String paymentId);

        @GET("api/payment/card_cost")
        Call<JsonObject> getCardCost(@Query("token") String token, @Query("card_id") String cardId,
                                     @Query("price") double price);

        @GET("api/payment/calculation")
        Call<JsonObject> getCalculation(@Query("token") String token, @Query("order_id") long orderId);
    }

    private static final Gson gson = new Gson();

    private static Service service() {
        return ZenreNixApi.getInstance().create(Service.class);
    }

    private static String token() {
        return AuthManager.getInstance().getAuthToken();
    }

    /**
     * Shared by every call that returns a Payment: ZenreNixApi.data unwraps the reply and Gson
     * maps that data onto Payment.
     */
    private static Payment parse(Call<JsonObject> call) throws IOException {
        return gson.fromJson(ZenreNixApi.data(call), Payment.class);
    }

    /** Id of the current order, 0 when there is none. */
    static long currentOrderId() {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        // DistributionApi also uses this id, so both send 0 when no order is current.
        return order != null ? order.getId() : 0;
    }

    /**
     * Списывает сумму с карты за текущий заказ; повторный запрос возвращает тот же платёж.
     */
    public static Payment requestPayment(String cardId, double amount) throws IOException {
        // The order is read from OrderManager at call time, so the payment belongs to whichever
        // order is current then.
        return parse(service().requestPayment(token(), currentOrderId(), cardId, amount));
    }

    /**
     * Подтверждает платёж кодом (для "amount" — заблокированной суммой).
     */
    public static Payment authorize(String paymentId, String code) throws IOException {
        return parse(service().authorize(token(), paymentId, code));
    }

    /**
     * Платёж по заказу.
     */
    public static Payment getOrderPayment(CurrentOrder order) throws IOException {
        // Unlike requestPayment, the order is passed in, so the payment of any order can be read,
        // not only the current one's.
        return parse(service().getOrderPayment(token(), order.getId()));
    }

    /**
     * Состояние платежа.
     */
    public static Payment getStatus(String paymentId) throws IOException {
        // Looks a payment up by its id alone, independent of the current order.
        return parse(service().getStatus(token(), paymentId));
    }

    /**
     * Сумма к оплате картой (с комиссией) для цены заказа.
     */
    public static Payment getCardCost(String cardId, double price) throws IOException {
        return parse(service().getCardCost(token(), cardId, price));
    }

    /**
     * Запоминает платёж текущего заказа, чтобы следующая оплата подтверждала его, а не начинала новый.
     */
    public static void rememberPayment(Payment payment) {
        // A payment without an id is not stored, and savePaymentId itself stores nothing without a
        // current order.
        if (payment.getId() != null) {
            PaymentPreferences.savePaymentId(payment.getId());
        }
    }

    /**
     * Расчёт стоимости заказа для оплаты.
     */
    public static JsonObject loadCalculation(long orderId) throws IOException {
        // Returns the data object as JSON rather than a Payment; OrderPayment.applyCalculation
        // maps it onto its own calculation fields.
        return ZenreNixApi.data(service().getCalculation(token(), orderId)).getAsJsonObject();
    }
}
