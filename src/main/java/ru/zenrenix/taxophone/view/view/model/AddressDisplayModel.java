package ru.zenrenix.taxophone.view.view.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;

/**
 * Тексты строки адреса: заголовок, подзаголовок, подъезд и вид адреса (для иконки подсказки).
 */
public class AddressDisplayModel {

    public enum AddressKind {
        HOUSE, STREET, POINT
    }

    private String title;
    private String subtitle;
    private String entrance;
    private AddressKind kind;
    private boolean hasCoordinates;

    /**
     * A recent address is a stored point.
     */
    public AddressDisplayModel(RecentAddress address) {
        title = address.getTitle();
        subtitle = address.getAddress();
        kind = AddressKind.POINT;
        hasCoordinates = address.hasCoordinates();
    }

    public AddressDisplayModel(Address address) {
        title = address.getName();
        subtitle = address.getDescription();
        hasCoordinates = address.hasCoordinates();
        if (address.getType() != null) {
            kind = AddressKind.valueOf(address.getType().name());
        }
    }

    /**
     * A null route point gives empty texts.
     */
    public AddressDisplayModel(ru.zenrenix.taxophone.provider.orderstate.model.address.Address address) {
        if (address != null) {
            title = address.getTitle();
            subtitle = address.getDescription();
            entrance = address.getEntrance();
            hasCoordinates = address.hasLocation();
        }
    }

    /**
     * The address has coordinates but no title (a point picked on the map without a geocoded name).
     */
    public boolean isCoordinatesOnly() {
        return TextUtils.isEmpty(title) && hasCoordinates;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntrance() {
        return entrance;
    }

    public AddressKind getKind() {
        return kind;
    }
}
