/*
 * Posts order events to the server log.
 */
package ru.zenrenix.taxophone.provider.orderstate.api;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;

/**
 * Отправка событий оформления заказа в журнал сервера.
 */
public class OrderLogger {

    public static void log(int eventType, String errorMessage) throws IOException {
        // No token is sent; the answer is discarded, and a failure reaches the caller as
        // IOException.
        ZenreNixApi.data(OrderRequests.api().log(eventType, errorMessage));
    }
}
