package ru.zenrenix.taxophone.view.view.state;

/**
 * How an input field is shown. ON_SCREEN: the field has a screen of its own and shows its hint.
 */
public enum FieldState {
    ON_SCREEN
}
