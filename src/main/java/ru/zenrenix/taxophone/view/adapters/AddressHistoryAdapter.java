/*
 * Keeps its own copy of saved addresses and binds each one into an AddressItemLongClick row, which
 * reports both taps and long presses by position. Both listeners are handed to each holder when
 * the holder is created, so they should be set before the list shows any rows. A holder made
 * earlier keeps the listener it was given. setItems refills the internal list and redraws
 * everything.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.view.adapters.holders.AddressItemClick;
import ru.zenrenix.taxophone.view.adapters.holders.AddressItemLongClick;

/**
 * Saved addresses of the history screen.
 */
public class AddressHistoryAdapter extends RecyclerView.Adapter<AddressItemLongClick> {

    /**
     * Final and never replaced; setItems only changes its contents.
     */
    private final List<RecentAddress> items = new ArrayList<>();
    private AddressItemClick.OnItemClickListener clickListener;
    private AddressItemLongClick.OnItemLongClickListener longClickListener;

    public void setOnItemClickListener(AddressItemClick.OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(AddressItemLongClick.OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Copies the list, so the caller may change its own list afterwards.
     */
    public void setItems(List<RecentAddress> addresses) {
        items.clear();
        items.addAll(addresses);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AddressItemLongClick onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the listeners here fixes them for the holder's whole life. A listener set later
        // reaches only holders created after that.
        return new AddressItemLongClick(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_address_history, parent, false), clickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AddressItemLongClick holder, int position) {
        // The holder fills its title and address views from the entry at this position.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
