/*
 * Asks the server whether the current order can get a crew, passing the crew the client picked,
 * and returns the server's "available" flag.
 */
package ru.zenrenix.taxophone.provider.orderstate.api;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;

/**
 * Проверка, что для текущего заказа есть свободный экипаж (выбранный клиентом, если он выбран).
 */
public class AvailabilityRequests {

    public Boolean checkAvailability() throws IOException {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        // Fails before any request is made when there is no current order.
        if (order == null) throw new IOException("no order");
        CrewInfo crew = OrderManager.getInstance().getCrewInfo();
        // With no chosen crew, Retrofit leaves the null crew_id out of the query.
        return ZenreNixApi.data(OrderRequests.api().availability(OrderRequests.token(), order.getId(),
                crew != null ? crew.getId() : null)).getAsJsonObject().get("available").getAsBoolean();
    }
}
