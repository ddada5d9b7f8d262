/*
 * Adds long-press reporting on top of the tap handling of AddressItemClick. The long-press
 * listener is fixed when the holder is constructed.
 */
package ru.zenrenix.taxophone.view.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Address history row that also reports a long press with the row's position.
 */
public class AddressItemLongClick extends AddressItemClick {

    public AddressItemLongClick(View itemView, OnItemClickListener clickListener,
                                OnItemLongClickListener longClickListener) {
        super(itemView, clickListener);
        itemView.setOnLongClickListener(v -> {
            // Returning false leaves the press unconsumed when there is no listener or no
            // position, so the system does not treat it as handled.
            if (longClickListener == null || getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }
            longClickListener.onItemLongClick(getAdapterPosition());
            return true;
        });
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
