package ru.zenrenix.taxophone.provider.orderstate.model.order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;

/**
 * Черновик заказа: маршрут (подача — точка 0, дальше остановки и назначение), комментарий,
 * выбранный экипаж, время и требования.
 */
public class OrderSession {
    private List<Address> routePoints = new ArrayList<>();
    private String comment;
    private CrewInfo crew;
    /** null = "as soon as possible". */
    private Date orderTime;
    private List<Long> options = new ArrayList<>();

    public List<Address> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(List<Address> routePoints) {
        this.routePoints = new ArrayList<>(routePoints);
    }

    /**
     * Sets the point at index, growing the route with empty points up to it.
     */
    public void setRoutePoint(int index, Address routePoint) {
        while (routePoints.size() <= index) {
            routePoints.add(null);
        }
        routePoints.set(index, routePoint);
    }

    /**
     * The point at index, or null outside the route.
     */
    public Address getPoint(int index) {
        return index >= 0 && index < routePoints.size() ? routePoints.get(index) : null;
    }

    public int getPointCount() {
        return routePoints.size();
    }

    public Address getDeparture() {
        return getPoint(0);
    }

    public void setDeparture(Address departure) {
        setRoutePoint(0, departure);
    }

    /**
     * The last point after the departure, or null for a route without one.
     */
    public Address getArrival() {
        return routePoints.size() > 1 ? routePoints.get(routePoints.size() - 1) : null;
    }

    public void setArrival(Address arrival) {
        setRoutePoint(Math.max(1, routePoints.size() - 1), arrival);
    }

    /**
     * The arrival point of the route row index; an index below 1 (none chosen) means the last one.
     */
    public Address getArrivalPoint(int index) {
        return index < 1 ? getArrival() : getPoint(index);
    }

    public void setArrivalPoint(Address arrival, int index) {
        if (index < 1) {
            setArrival(arrival);
        } else {
            setRoutePoint(index, arrival);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
    }

    /**
     * The chosen time, else the current time.
     */
    public Date getOrderTime() {
        return orderTime != null ? orderTime : new Date();
    }

    public List<Long> getOptions() {
        return options;
    }

    /**
     * True once a time other than "now" is chosen for the order.
     */
    public boolean isActive() {
        return orderTime != null;
    }

    /**
     * The time is set (analytics reports is_time_now = 0 then).
     */
    public boolean isCompleted() {
        return orderTime != null;
    }

    public boolean isPreorder() {
        return orderTime != null;
    }

    /**
     * Nothing reads the auto-search flag back, so it is not kept.
     */
    public void setAutoSearch(boolean autoSearch) {
    }
}
