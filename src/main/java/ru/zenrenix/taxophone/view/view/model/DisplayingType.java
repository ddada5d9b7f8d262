package ru.zenrenix.taxophone.view.view.model;

/**
 * What the order panel of the main screen shows.
 */
public enum DisplayingType {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_REQUIREMENTS
}
