/*
 * Holds one order's state as Gson fills it from the JSON field named in each @SerializedName.
 * There are no setters, so values come only from deserialization and are read through the plain
 * getters.
 */
package ru.zenrenix.taxophone.provider.orderstate.model.order.response;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.model.address.BaseAddress;

/**
 * Состояние заказа, как его отдаёт сервер (поле data ответа на запрос состояния).
 */
@SuppressWarnings("unused")
public class OrderStatusResponse {
    /**
     * A primitive, so an absent order_id reads as 0.
     */
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("state")
    private String state;
    @SerializedName("order_number")
    private String orderNumber;
    @SerializedName("is_prior")
    private boolean prior;
    /**
     * Kept as the raw text from the server. Nothing here parses it into a date.
     */
    @SerializedName("prior_time")
    private String priorTime;
    /** Minutes until the crew arrives, when a crew is assigned. */
    @SerializedName("time_to_arrive")
    private Integer timeToArrive;
    @SerializedName("crew")
    private CrewInfo crew;
    @SerializedName("departure")
    private BaseAddress departure;
    @SerializedName("arrival")
    private BaseAddress arrival;
    /** Kilometres. */
    @SerializedName("distance")
    private double distance;
    /** Seconds. */
    @SerializedName("duration")
    private long duration;
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("payment_card")
    private String paymentCard;
    /**
     * The confirmed and rejected flags are separate fields. Nothing here keeps them exclusive, so
     * both read true if the server sends both.
     */
    @SerializedName("payment_confirmed")
    private boolean paymentConfirmed;
    @SerializedName("payment_rejected")
    private boolean paymentRejected;
    @SerializedName("cancel_reason")
    private String cancelReason;
    @SerializedName("closed")
    private boolean closed;

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public boolean isPrior() {
        return prior;
    }

    public String getPriorTime() {
        return priorTime;
    }

    /**
     * Boxed, so it is null when time_to_arrive is absent. Callers that unbox it must check for
     * null first.
     */
    public Integer getTimeToArrive() {
        return timeToArrive;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    public BaseAddress getDeparture() {
        return departure;
    }

    public BaseAddress getArrival() {
        return arrival;
    }

    /**
     * An absent distance leaves the primitive at 0.0, the same as a real zero distance.
     */
    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPaymentCard() {
        return paymentCard;
    }

    public boolean isPaymentConfirmed() {
        return paymentConfirmed;
    }

    public boolean isPaymentRejected() {
        return paymentRejected;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * A primitive, so a missing closed field reads as false.
     */
    public boolean isClosed() {
        return closed;
    }
}
