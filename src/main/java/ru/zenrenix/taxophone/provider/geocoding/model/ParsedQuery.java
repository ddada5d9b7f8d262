package ru.zenrenix.taxophone.provider.geocoding.model;

/**
 * Текст запроса, разобранный на город, улицу и номер дома (см. QueryParser).
 */
public class ParsedQuery {

    private final String city;
    private String street;
    private final String house;

    public ParsedQuery(String city, String street, String house) {
        this.city = city;
        this.street = street;
        this.house = house;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /** Null, если номера дома в тексте нет. */
    public String getHouse() {
        return house;
    }
}
