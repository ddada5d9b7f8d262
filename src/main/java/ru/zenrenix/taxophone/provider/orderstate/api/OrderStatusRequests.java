package ru.zenrenix.taxophone.provider.orderstate.api;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderStore;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderStatusResponse;

/**
 * Опрос состояния текущего заказа.
 */
public class OrderStatusRequests {
    private static final long POLL_SECONDS = 3;

    /**
     * The state of the current order, at once and then every 3 seconds. A tick without a current
     * order emits nothing; a failed tick is logged and the polling goes on.
     */
    public static Flowable<OrderStatusResponse> fetchStatus() {
        return Flowable.interval(0, POLL_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMapMaybe(tick -> Maybe.fromCallable(OrderStatusRequests::fetchOnce)
                        .doOnError(ErrorLogger.getInstance()::logError)
                        .onErrorComplete());
    }

    private static OrderStatusResponse fetchOnce() throws Exception {
        CurrentOrder order = OrderStore.getInstance().getCurrentOrder();
        if (order == null) return null;
        return new Gson().fromJson(ZenreNixApi.data(OrderRequests.api()
                .state(OrderRequests.token(), order.getId())), OrderStatusResponse.class);
    }
}
