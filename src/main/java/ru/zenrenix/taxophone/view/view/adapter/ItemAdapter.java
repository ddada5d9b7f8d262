package ru.zenrenix.taxophone.view.view.adapter;

import android.view.View;

/**
 * Fills an item view of HorizontalSwipeStackView with one item.
 */
public interface ItemAdapter<Item> {
    void bind(View view, Item item);
}
