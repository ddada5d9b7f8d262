/*
 * Binds crew entries into rows that show car number and name, from a list the adapter owns.
 * setItems clears that list, copies in the given entries (null counts as none) and redraws all
 * rows. No click handling is attached to the rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;

/**
 * Список экипажей: номер машины и имя водителя.
 */
public class SwipeStackAdapter extends RecyclerView.Adapter<SwipeStackAdapter.Holder> {
    /**
     * Final; only its contents change, so the adapter never holds a caller's list.
     */
    private final List<CrewInfo> items = new ArrayList<>();

    public void setItems(List<CrewInfo> crews) {
        items.clear();
        // With null the list just stays cleared, so the adapter shows zero rows instead of
        // failing.
        if (crews != null) {
            items.addAll(crews);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        CrewInfo crew = items.get(position);
        holder.carNumber.setText(crew.getCarNumber());
        holder.name.setText(crew.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView carNumber;
        final TextView name;

        Holder(View view) {
            super(view);
            carNumber = view.findViewById(R.id.crew_car_number);
            name = view.findViewById(R.id.crew_name);
        }
    }
}
