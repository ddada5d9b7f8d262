/*
 * Mutable holder for a structured search: the caller sets text, street and house one by one, and
 * any field left unset stays null.
 */
package ru.zenrenix.taxophone.provider.geocoding.model;

/**
 * Структурированный запрос: дома выбранной улицы.
 */
public class AddressQuery {

    private String text;
    private String street;
    private String house;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }
}
