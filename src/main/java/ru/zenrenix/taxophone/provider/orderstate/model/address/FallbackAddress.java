package ru.zenrenix.taxophone.provider.orderstate.model.address;

import ru.zenrenix.taxophone.view.view.model.AddressMarker;

/**
 * Точка на карте, для которой геокодер не нашёл адреса: только координаты.
 */
public class FallbackAddress extends Address {

    public FallbackAddress(AddressMarker position) {
        setLatitude(position.getLatitude());
        setLongitude(position.getLongitude());
    }
}
