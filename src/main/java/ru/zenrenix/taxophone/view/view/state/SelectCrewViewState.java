package ru.zenrenix.taxophone.view.view.state;

/**
 * What the crew screen's status footer shows, from the availability check to the end of the trip.
 * The order's server states are mapped onto these by SelectCrewStatusView.
 */
public enum SelectCrewViewState {
    AUTO_SEARCH,
    AUTO_SEARCH_CANCELED,
    AUTO_SEARCH_FOR_EXISTING_ORDER,
    AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS,
    CHECKING_CREW_AVAILABILITY,
    CHECKING_CREW_AVAILABILITY_CANCELED,
    CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER,
    CREW_ARRIVED_TO_DEPARTURE_ADDRESS,
    CREW_AVAILABLE,
    CREW_AVAILABLE_AND_ASSIGNED,
    CREW_IS_ON_THE_WAY,
    CREW_UNAVAILABLE,
    IN_QUEUE,
    NEW,
    ORDER_ABORTED,
    ORDER_CALCULATION_COMPLETED,
    ORDER_CANCELED,
    PAY_TYPE_DEFINED,
    RESTORE_EXISTING_ORDER,
    TRIP_COMPLETED
}
