package ru.zenrenix.taxophone.provider.orderstate.model.address;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;

/**
 * Точка маршрута заказа (подача, остановка или назначение).
 */
public class Address extends AddressData {
    private String title;
    private String description;
    private String city;
    /** Where the point came from: "map", "search", "history". */
    private String note;
    private String entrance;
    private String value;
    /** True for a geocoded house address, false for a street, a point on the map or typed text. */
    private boolean verified;

    public Address() {
    }

    public Address(ru.zenrenix.taxophone.provider.geocoding.model.Address address, String source) {
        title = address.getName();
        description = address.getDescription();
        city = address.getCity();
        note = source;
        verified = address.getType() == ru.zenrenix.taxophone.provider.geocoding.model.Address.AddressType.HOUSE;
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
    }

    public Address(RecentAddress address) {
        title = address.getTitle();
        description = address.getAddress();
        city = address.getCity();
        note = "history";
        verified = true;
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The text the route row shows: the title, else the description.
     */
    public String getAddressText() {
        return !TextUtils.isEmpty(title) ? title : description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getCity() {
        return city;
    }

    public String getNote() {
        return note;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * A point without text or without coordinates, so the server can't price a route through it.
     */
    public boolean isUnresolved() {
        return TextUtils.isEmpty(getAddressText()) || !hasLocation();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Address)) return false;
        Address other = (Address) o;
        return TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(entrance, other.entrance)
                && getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude();
    }

    @Override
    public int hashCode() {
        return (title + "|" + description + "|" + entrance).hashCode() * 31
                + Double.valueOf(getLatitude() + getLongitude()).hashCode();
    }
}
