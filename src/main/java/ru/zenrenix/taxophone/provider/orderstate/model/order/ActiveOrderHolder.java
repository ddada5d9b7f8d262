/*
 * Holds the order draft, the crew group, its settings and three payment values in one lazily
 * created instance. Each save method stores one value and returns the holder, so saves can be
 * chained; clear empties all six fields.
 */
package ru.zenrenix.taxophone.provider.orderstate.model.order;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;

/**
 * Состояние оформления заказа, сохранённое на время повторного входа: черновик, класс машины,
 * его настройки и способ оплаты.
 */
public class ActiveOrderHolder {
    private static ActiveOrderHolder instance;

    private OrderSession session;
    private CrewGroup crewGroup;
    private List<Long> groupSettings;
    private String paymentState;
    private String paymentType;
    private String cardId;

    /**
     * Synchronized so that threads racing on first use get the same instance; the getters and save
     * methods below are not synchronized.
     */
    public static synchronized ActiveOrderHolder getInstance() {
        if (instance == null) {
            instance = new ActiveOrderHolder();
        }
        return instance;
    }

    public OrderSession getSession() {
        return session;
    }

    /**
     * Returns what saveCrewGroup stored.
     */
    public CrewGroup getCrewGroupState() {
        return crewGroup;
    }

    public List<Long> getGroupSettings() {
        return groupSettings;
    }

    public String getPaymentState() {
        return paymentState;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * Keeps the reference as given, so later changes to the session show through.
     */
    public ActiveOrderHolder saveSession(OrderSession session) {
        this.session = session;
        return this;
    }

    public ActiveOrderHolder saveCrewGroup(CrewGroup crewGroup) {
        this.crewGroup = crewGroup;
        return this;
    }

    /**
     * The list is kept by reference too.
     */
    public ActiveOrderHolder saveGroupSettings(List<Long> groupSettings) {
        this.groupSettings = groupSettings;
        return this;
    }

    public ActiveOrderHolder savePaymentState(String paymentState) {
        this.paymentState = paymentState;
        return this;
    }

    public ActiveOrderHolder savePaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public ActiveOrderHolder savePaymentCard(String cardId) {
        this.cardId = cardId;
        return this;
    }

    /**
     * The instance itself stays; only its six fields go back to null.
     */
    public void clear() {
        session = null;
        crewGroup = null;
        groupSettings = null;
        paymentState = null;
        paymentType = null;
        cardId = null;
    }
}
