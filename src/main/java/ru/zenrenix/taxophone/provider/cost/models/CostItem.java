/*
 * Gson fills each item from the tariff's requirement list. CostRepository.getCostItems keeps an
 * item for a group when crewGroupId is 0 or equals that group's id.
 */
package ru.zenrenix.taxophone.provider.cost.models;

import com.google.gson.annotations.SerializedName;

/**
 * Платное требование к заказу из тарифа. crewGroupId 0 - для любой группы экипажей.
 */
public class CostItem {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("cost")
    private double cost;

    /**
     * A missing key leaves 0, which makes the item available to every group.
     */
    @SerializedName("crew_group_id")
    private int crewGroupId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getCost() {
        return cost;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }
}
