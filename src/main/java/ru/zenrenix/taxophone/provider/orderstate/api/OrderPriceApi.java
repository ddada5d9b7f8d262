/*
 * Sends a draft order for pricing and turns the answer into a PriceSurge.
 */
package ru.zenrenix.taxophone.provider.orderstate.api;

import com.google.gson.JsonObject;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.order.request.OrderRequest;
import ru.zenrenix.taxophone.provider.order.request.PriceSurge;

/**
 * Предварительная стоимость поездки по маршруту.
 */
public class OrderPriceApi {

    public static PriceSurge fetchEstimate(OrderRequest request) throws IOException {
        // The token goes in the query and the draft in the body.
        JsonObject data = ZenreNixApi.data(OrderRequests.api().estimate(OrderRequests.token(), request))
                .getAsJsonObject();
        // kind and cost must be in the answer; a missing description becomes an empty string.
        return new PriceSurge(data.get("kind").getAsString(),
                data.has("description") ? data.get("description").getAsString() : "",
                data.get("cost").getAsDouble());
    }
}
