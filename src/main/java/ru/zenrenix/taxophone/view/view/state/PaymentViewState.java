package ru.zenrenix.taxophone.view.view.state;

/**
 * Where the payment list is shown: in the order panel of the main screen, or on the finish-order
 * screen after the trip.
 */
public enum PaymentViewState {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN
}
