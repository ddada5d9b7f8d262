/*
 * Immutable value for one geocoding result. It is built from a search backend with its type and
 * source, from a history record, or from bare text. Fields a constructor does not set stay null,
 * and unset coordinates stay 0, which hasCoordinates reads as no location.
 */
package ru.zenrenix.taxophone.provider.geocoding.model;

import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;

/**
 * Адрес, найденный геокодером (или взятый из истории).
 */
public class Address {

    public enum AddressType {
        HOUSE, POINT, STREET
    }

    /**
     * May be null: the name-only and history constructors leave it unset, and the 2GIS parser
     * passes null for administrative areas.
     */
    private AddressType type;
    private String name;
    private String description;
    private String street;
    private String house;
    private String city;
    private double latitude;
    private double longitude;
    /**
     * Which backend produced the result; null for the first two constructors.
     */
    private AddressSearchProvider.SearchMode source;

    /**
     * For typed text with no geocoded match: type, source and coordinates stay unset, so
     * hasCoordinates is false.
     */
    public Address(String name) {
        this.name = name;
    }

    /**
     * Copies the title to name and the address line to description; street, house, type and source
     * stay null.
     */
    public Address(RecentAddress recentAddress) {
        this.name = recentAddress.getTitle();
        this.description = recentAddress.getAddress();
        this.city = recentAddress.getCity();
        this.latitude = recentAddress.getLatitude();
        this.longitude = recentAddress.getLongitude();
    }

    /**
     * Latitude comes before longitude; a caller that parses longitude-first data must swap them,
     * as the 2GIS parser does.
     */
    public Address(AddressType type, String name, String description, String street, String house,
                   String city, double latitude, double longitude, AddressSearchProvider.SearchMode source) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.street = street;
        this.house = house;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.source = source;
    }

    public AddressType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Точка (0, 0) считается точкой без координат, как в RecentAddress. */
    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public AddressSearchProvider.SearchMode getSource() {
        return source;
    }
}
