package ru.zenrenix.taxophone.provider.orderstate.model.order;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crews.CrewRepository;
import ru.zenrenix.taxophone.provider.orderstate.api.prefs.OrderIdStorage;

/**
 * Заказы клиента в памяти: действующие, завершённые (история) и выбранный (текущий) заказ.
 */
public class OrderStore {
    private static OrderStore instance;

    private final List<CurrentOrder> orders = new ArrayList<>();
    private final List<CurrentOrder> history = new ArrayList<>();
    private final List<OrderCandidate> candidates = new ArrayList<>();
    private long selectedId = -1;

    public static synchronized OrderStore getInstance() {
        if (instance == null) {
            instance = new OrderStore();
        }
        return instance;
    }

    /**
     * The selected order, wherever it is kept, or null.
     */
    public synchronized CurrentOrder getCurrentOrder() {
        CurrentOrder order = find(orders, selectedId);
        return order != null ? order : find(history, selectedId);
    }

    public synchronized void selectOrder(long id) {
        selectedId = id;
    }

    /**
     * Replaces the order with the same id, or adds it to the active orders.
     */
    public synchronized void putOrder(CurrentOrder order) {
        if (!replace(history, order) && !replace(orders, order)) {
            orders.add(order);
        }
        publishCrews();
    }

    /**
     * Keeps the order's id on the device, so that the order is loaded again after a new sign-in.
     */
    public synchronized void saveOrder(CurrentOrder order) {
        if (order != null) OrderIdStorage.addOrderId(order.getId());
    }

    public synchronized boolean addCandidate(OrderCandidate candidate) {
        return !candidates.contains(candidate) && candidates.add(candidate);
    }

    /**
     * Takes the server's list: orders in a final state go to the history, the rest are active.
     */
    public synchronized void setOrders(List<CurrentOrder> list) {
        orders.clear();
        history.clear();
        for (CurrentOrder order : list) {
            if (CurrentOrder.getFinalStatuses().contains(order.getState())) {
                history.add(order);
            } else {
                orders.add(order);
            }
        }
        publishCrews();
    }

    public synchronized List<CurrentOrder> getOrders() {
        return new ArrayList<>(orders);
    }

    public synchronized List<CurrentOrder> getHistory() {
        return new ArrayList<>(history);
    }

    /** The current order is over: it moves to the history and is no longer selected. */
    public synchronized void closeCurrentOrder() {
        CurrentOrder order = find(orders, selectedId);
        if (order != null) {
            orders.remove(order);
            history.add(order);
        }
        selectedId = -1;
        publishCrews();
    }

    public synchronized void clear() {
        orders.clear();
        history.clear();
        candidates.clear();
        selectedId = -1;
        publishCrews();
    }

    /** The crews of the active orders are what the map shows in order mode. */
    private void publishCrews() {
        List<CrewInfo> crews = new ArrayList<>();
        for (CurrentOrder order : orders) {
            if (order.getCrew() != null) crews.add(order.getCrew());
        }
        CrewRepository.getInstance().setCrews(crews);
    }

    private static CurrentOrder find(List<CurrentOrder> list, long id) {
        for (CurrentOrder order : list) {
            if (order.getId() == id) return order;
        }
        return null;
    }

    private static boolean replace(List<CurrentOrder> list, CurrentOrder order) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == order.getId()) {
                list.set(i, order);
                return true;
            }
        }
        return false;
    }
}
