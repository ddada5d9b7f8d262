package ru.zenrenix.taxophone.interfaces;

/**
 * Точка маршрута с текстом адреса.
 */
public interface AddressPoint {

    String getAddress();

    boolean hasCoordinates();
}
