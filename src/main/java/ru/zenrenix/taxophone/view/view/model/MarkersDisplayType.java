/*
 * Picks which set of markers the map draws: the departure address, the ordered crew or the
 * available crews.
 */
package ru.zenrenix.taxophone.view.view.model;

/**
 * Which markers the map shows.
 */
public enum MarkersDisplayType {
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS
}
