/*
 * Loads several orders in one request and turns each array element of the answer into a
 * CurrentOrder; fetchOrders wraps the same call in a Flowable.
 */
package ru.zenrenix.taxophone.provider.orderstate.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderStatusResponse;

/**
 * Загрузка заказов клиента по их номерам.
 */
public class OrderListRequests {

    /**
     * ids is text like "12, 15"; empty entries are skipped by the server.
     */
    public List<CurrentOrder> loadOrders(String ids) throws IOException {
        JsonElement data = ZenreNixApi.data(OrderRequests.api().orders(OrderRequests.token(), ids));
        List<CurrentOrder> orders = new ArrayList<>();
        Gson gson = new Gson();
        // The answer's data must be a JSON array; each element is parsed as a status, and its
        // order id and crew seed the CurrentOrder.
        for (JsonElement item : data.getAsJsonArray()) {
            orders.add(new CurrentOrder(gson.fromJson(item, OrderStatusResponse.class)));
        }
        return orders;
    }

    public Flowable<List<CurrentOrder>> fetchOrders(String ids) {
        // fromCallable runs the request only on subscription and emits the list once; an
        // IOException arrives as onError.
        return Flowable.fromCallable(() -> loadOrders(ids));
    }
}
