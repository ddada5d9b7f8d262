/*
 * Wraps an order id, its crew and the last status answer from the server. It is built either from
 * a status, which also supplies the id and crew, or empty and then filled through setId and
 * setCrew. The status-based getters fall back to null, false, zero, empty text or the id while no
 * status is set. Two fixed state lists separate a trip that is over from an order that will not
 * change again.
 */
package ru.zenrenix.taxophone.provider.orderstate.model.order;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderStatusResponse;

/**
 * Оформленный заказ: номер и последнее известное состояние с сервера.
 */
public class CurrentOrder {
    /** States after which the order no longer changes. */
    private static final Collection<String> FINAL_STATUSES =
            Collections.unmodifiableList(Arrays.asList("finished", "aborted"));
    /** States of a trip that is over: the finish screen takes over. */
    private static final Collection<String> COMPLETED_STATUSES =
            Arrays.asList("calc_completed", "pay_type_defined", "finished", "aborted");

    private long id;
    /**
     * Taken from the status at construction and changed afterwards only through setCrew.
     */
    private CrewInfo crew;
    /** null until the first status arrives. */
    private OrderStatusResponse status;

    public CurrentOrder() {
    }

    /**
     * status must not be null, because its id and crew are read here.
     */
    public CurrentOrder(OrderStatusResponse status) {
        this.status = status;
        this.id = status.getOrderId();
        this.crew = status.getCrew();
    }

    public static Collection<String> getFinalStatuses() {
        return FINAL_STATUSES;
    }

    public long getId() {
        return id;
    }

    /**
     * A null argument fails with NullPointerException when it is unboxed.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getState() {
        return status != null ? status.getState() : null;
    }

    public boolean isCompleted() {
        // With no status the state is null and the check is false; "calc_completed" counts as
        // completed while isFinished stays false.
        return COMPLETED_STATUSES.contains(getState());
    }

    public boolean isFinished() {
        return "finished".equals(getState());
    }

    public boolean isCancelled() {
        return "aborted".equals(getState());
    }

    /**
     * The order is paid and closed on the server.
     */
    public boolean isClosed() {
        return status != null && status.isClosed();
    }

    public String getCancelReason() {
        return status != null ? status.getCancelReason() : null;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
    }

    public long getDuration() {
        return status != null ? status.getDuration() : 0;
    }

    public double getDistance() {
        return status != null ? status.getDistance() : 0;
    }

    public BaseAddress getDeparture() {
        return status != null ? status.getDeparture() : null;
    }

    public BaseAddress getArrival() {
        return status != null ? status.getArrival() : null;
    }

    public String getOrderNumber() {
        // Falls back to the id: order 42 without a server number shows "42".
        return status != null && status.getOrderNumber() != null ? status.getOrderNumber() : String.valueOf(id);
    }

    public boolean isPreorder() {
        return status != null && status.isPrior();
    }

    public String getPriorTime() {
        return status != null ? status.getPriorTime() : null;
    }

    /**
     * "5 мин" for a crew on its way, "" when the server gave no time.
     */
    public String getTimeToArrive() {
        if (status == null || status.getTimeToArrive() == null) return "";
        // The minutes value fills the format argument of the time_minutes_abbr string resource.
        return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, status.getTimeToArrive());
    }

    public boolean isPaymentConfirmed() {
        // Without a status, both this and isPaymentRejected are false.
        return status != null && status.isPaymentConfirmed();
    }

    public boolean isPaymentRejected() {
        return status != null && status.isPaymentRejected();
    }
}
