package ru.zenrenix.taxophone.view.view.model;

/**
 * Which address the user is choosing (on the map, in the search or from the history).
 * NONE: no address is chosen, the map only shows.
 */
public enum AddressType {
    DEPARTURE,
    ARRIVAL,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    NONE
}
