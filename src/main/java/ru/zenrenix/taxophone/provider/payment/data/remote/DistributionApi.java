/*
 * Sends the current order's split of the amount into cash, card, discount and tip to the server in
 * one blocking form POST.
 */
package ru.zenrenix.taxophone.provider.payment.data.remote;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;

/**
 * Передаёт серверу распределение оплаты текущего заказа (наличные, карта, скидка, чаевые);
 * с pay = true заказ оплачивается.
 */
public class DistributionApi {

    interface Service {
        @FormUrlEncoded
        @POST("api/payment/distribute")
        Call<JsonObject> distribute(@Field("token") String token, @Field("order_id") long orderId,
                                    @Field("cash") double cash, @Field("card") double card,
                                    @Field("discount") double discount, @Field("tip") double tip,
                                    @Field("pay") boolean pay);
    }

    public static void distribute(double cash, double card, double discount, double tip, boolean pay) throws IOException {
        Service service = ZenreNixApi.getInstance().create(Service.class);
        // The order id comes from PaymentRemoteApi.currentOrderId, which gives 0 when there is no
        // current order. The reply is discarded, so the caller gets nothing back except a thrown
        // IOException.
        ZenreNixApi.data(service.distribute(AuthManager.getInstance().getAuthToken(),
                PaymentRemoteApi.currentOrderId(), cash, card, discount, tip, pay));
    }
}
