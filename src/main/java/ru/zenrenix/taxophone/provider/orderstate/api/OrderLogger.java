package ru.zenrenix.taxophone.provider.orderstate.api;

import java.io.IOException;

/**
 * Отправка событий оформления заказа в журнал сервера.
 */
public class OrderLogger {

    public static void log(int eventType, String errorMessage) throws IOException {
        OrderRequests.data(OrderRequests.api().log(eventType, errorMessage).execute());
    }
}
