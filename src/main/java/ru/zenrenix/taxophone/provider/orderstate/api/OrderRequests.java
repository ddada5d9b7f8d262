/*
 * Declares the taxi server's order endpoints and sends order actions through them; the package's
 * other request classes reuse api() and token() from here. Most calls hand the Retrofit call to
 * ZenreNixApi.data, which returns a JsonElement and may throw IOException. createOrder executes
 * its call itself instead, so it can read the result code of a refused order. checkAccess and
 * createOrder also read and write the shared crew-group and group-settings state.
 */
package ru.zenrenix.taxophone.provider.orderstate.api;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.groupsettings.GroupSettingsManager;
import ru.zenrenix.taxophone.provider.order.request.OrderRequest;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderCreateResponse;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Запросы к серверу по заказу: создание, отмена, подтверждение, «выхожу», ускорение.
 */
public class OrderRequests {

    /** The order endpoints of the taxi server. */
    interface Api {
        @POST("api/order/create")
        Call<JsonObject> create(@Query("token") String token, @Body OrderRequest request);

        @POST("api/order/estimate")
        Call<JsonObject> estimate(@Query("token") String token, @Body OrderRequest request);

        @GET("api/order/state")
        Call<JsonObject> state(@Query("token") String token, @Query("order_id") long orderId);

        @GET("api/orders")
        Call<JsonObject> orders(@Query("token") String token, @Query("ids") String ids);

        /**
         * crewId is boxed, so a null value leaves crew_id out of the query.
         */
        @GET("api/order/availability")
        Call<JsonObject> availability(@Query("token") String token, @Query("order_id") long orderId,
                                      @Query("crew_id") Integer crewId);

        /**
         * One endpoint serves cancel, accept and coming; the action name fills the path.
         */
        @FormUrlEncoded
        @POST("api/order/{action}")
        Call<JsonObject> action(@Path("action") String action, @Field("token") String token,
                                @Field("order_id") long orderId);

        /**
         * accelerations is a comma-joined id list, in the form checkAccess builds.
         */
        @FormUrlEncoded
        @POST("api/order/update")
        Call<JsonObject> update(@Field("token") String token, @Field("order_id") long orderId,
                                @Field("accelerations") String accelerations);

        /**
         * Unlike the other endpoints, this one carries no token.
         */
        @FormUrlEncoded
        @POST("api/order/log")
        Call<JsonObject> log(@Field("event_type") int eventType, @Field("message") String message);
    }

    static Api api() {
        // A service proxy is created on each call; nothing is cached in this class.
        return ZenreNixApi.getInstance().create(Api.class);
    }

    static String token() {
        return AuthManager.getInstance().getAuthToken();
    }

    /**
     * Asks the server to apply the chosen accelerations to the current order. True when it did.
     */
    public Boolean checkAccess() throws IOException {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) throw new IOException("no order");
        List<Long> selected = OrderManager.getInstance().getAccelerationCatalog().getSelectedIds();
        // List.toString gives "[3, 7]"; stripping brackets and spaces leaves "3,7", and an empty
        // choice sends "".
        String ids = selected.toString().replaceAll("[\\[\\] ]", "");

        boolean access = ZenreNixApi.data(api().update(token(), order.getId(), ids))
                .getAsJsonObject().get("access").getAsBoolean();
        // Only an accepted choice is stored as the selected group's settings, in the same manager
        // createOrder reads them from.
        if (access) {
            GroupSettingsManager.getInstance().setSettings(CrewGroupRepository.getInstance().getSelectedGroup(), selected);
        }
        return access;
    }

    /**
     * Sends the draft as a new order. A refusal comes back as a response with its code.
     */
    public OrderCreateResponse createOrder(String token, OrderSession session) throws IOException {
        OrderRequest request = new OrderRequest();
        request.setAddresses(session.getRoutePoints());
        request.setComment(session.getComment());
        request.setRequirements(session.getOptions());
        // The flag is the inverse of the preorder flag; the time is formatted and sent in both
        // cases.
        request.setSourceTimeIsNow(!session.isPreorder());
        request.setSourceTime(DateUtils.formatDate(session.getOrderTime()));
        CrewGroup group = CrewGroupRepository.getInstance().getSelectedGroup();
        // With no selected group, the crew group is sent as -1.
        request.setCrewGroup(group == null ? -1 : group.getId());
        request.setGroupSettings(GroupSettingsManager.getInstance().getSettings(group));
        request.setPaymentCard(PaymentManager.getInstance().getCalculator().getCardId());
        request.setPaymentAccount(PaymentManager.getInstance().getCalculator().getPaymentAccount());

        // The token comes from the argument here, not from token().
        Response<JsonObject> response = api().create(token, request).execute();
        JsonObject body = response.body();
        // A transport or HTTP failure and an empty body throw; a server refusal does not.
        if (!response.isSuccessful() || body == null) {
            throw new IOException("HTTP " + response.code());
        }
        int code = body.get("code").getAsInt();
        // Only CODE_OK reads data.order_id; any other code returns with a null id.
        Long orderId = code == OrderCreateResponse.CODE_OK
                ? body.getAsJsonObject("data").get("order_id").getAsLong() : null;
        return new OrderCreateResponse(code, orderId);
    }

    public void cancelOrder(CurrentOrder order) throws IOException {
        // Fails with IOException when the server call fails; nothing local is changed.
        ZenreNixApi.data(api().action("cancel", token(), order.getId()));
    }

    public void acceptOrder(CurrentOrder order) throws IOException {
        // Uses the same endpoint as cancel, with the "accept" action.
        ZenreNixApi.data(api().action("accept", token(), order.getId()));
    }

    /**
     * Tells the crew that the client is coming out.
     */
    public void completeOrder(CurrentOrder order) throws IOException {
        ZenreNixApi.data(api().action("coming", token(), order.getId()));
    }
}
