package ru.zenrenix.taxophone.view.fragments;

/**
 * A WebFragment host that shows the taxi company's text.
 */
public interface WebContentHost extends WebFragment.WebFragmentListener {
}
