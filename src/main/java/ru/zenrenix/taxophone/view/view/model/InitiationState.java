package ru.zenrenix.taxophone.view.view.model;

/**
 * Whether the map is placed for the first time or has been placed before.
 */
public enum InitiationState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
