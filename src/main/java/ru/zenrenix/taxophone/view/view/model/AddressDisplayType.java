package ru.zenrenix.taxophone.view.view.model;

/**
 * The kind of address row: route departure, route arrival or a search suggestion.
 */
public enum AddressDisplayType {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED
}
