package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Город профиля. Один и тот же город может входить в несколько профилей под разными id, поэтому
 * equals сравнивает города по названию, а matches - по id.
 */
public class City {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("selected")
    private boolean selected;

    // Граница города: вершины многоугольника в виде [широта, долгота]
    @SerializedName("boundary")
    private List<double[]> boundary;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<double[]> getBoundary() {
        return boundary;
    }

    /**
     * The same city record by id; null never matches.
     */
    public boolean matches(City other) {
        return other != null && other.id == id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof City)) {
            return false;
        }
        City other = (City) o;
        return name != null ? name.equals(other.name) : other.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
