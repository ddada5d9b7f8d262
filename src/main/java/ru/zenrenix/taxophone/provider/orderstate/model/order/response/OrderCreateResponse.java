/*
 * Holds the server's answer to an order-creation request as a numeric code and an order id, with
 * one check per known code. Only code 0 counts as success, and a code outside the four constants
 * makes every check false.
 */
package ru.zenrenix.taxophone.provider.orderstate.model.order.response;

/**
 * Ответ сервера на создание заказа: номер заказа или код отказа.
 */
public class OrderCreateResponse {
    public static final int CODE_OK = 0;
    public static final int CODE_CREW_UNAVAILABLE = 100;
    public static final int CODE_CREW_NOT_FOUND = 101;
    public static final int CODE_DATA_ERROR = 102;

    private final int code;
    /**
     * Boxed, so it can be null. The constructor stores whatever is passed, whatever the code.
     */
    private final Long orderId;

    public OrderCreateResponse(int code, Long orderId) {
        this.code = code;
        this.orderId = orderId;
    }

    public boolean isSuccess() {
        return code == CODE_OK;
    }

    public Long getOrderId() {
        return orderId;
    }

    public boolean isCrewUnavailable() {
        return code == CODE_CREW_UNAVAILABLE;
    }

    public boolean isCrewNotFound() {
        return code == CODE_CREW_NOT_FOUND;
    }

    public boolean hasDataError() {
        return code == CODE_DATA_ERROR;
    }
}
