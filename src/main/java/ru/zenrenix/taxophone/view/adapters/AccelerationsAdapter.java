/*
 * Binds a list of acceleration entries into rows inflated from one layout and reports taps through
 * a listener, using the row's current adapter position. setItems swaps in the given list and
 * redraws every row. onCreateViewHolder inflates a row, and Holder looks up its three views once.
 * onBindViewHolder fills those views from the item at that position. The listener can be set or
 * replaced at any time, because each click reads the field when it fires.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.AccelerationCatalog;

/**
 * Список ускорений заказа: название, доплата и отметка выбранного.
 */
public class AccelerationsAdapter extends RecyclerView.Adapter<AccelerationsAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    /**
     * Starts empty, so getItemCount returns zero before setItems is first called.
     */
    private List<AccelerationCatalog.Acceleration> items = new ArrayList<>();
    private OnItemClickListener listener;

    public AccelerationsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<AccelerationCatalog.Acceleration> accelerations) {
        // The caller's list is kept by reference, not copied. A later change to that list shows
        // only after another setItems or notify call.
        items = accelerations;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.list_item_acceleration, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AccelerationCatalog.Acceleration acceleration = items.get(position);
        holder.name.setText(acceleration.getItem().getName());
        // The currency pattern holds the placeholder for the amount, as elsewhere in the app.
        holder.cost.setText(String.format(LocaleManager.getInstance().getCurrentLocale(),
                PaymentManager.getInstance().getCurrencySymbol(), acceleration.getItem().getCost()));
        // INVISIBLE rather than GONE keeps the check's space in the layout, whether or not the
        // entry is selected.
        holder.check.setVisibility(acceleration.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                // The position is read at click time instead of captured at bind time, so the
                // index follows inserts and moves made since the row was bound.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView cost;
        final ImageView check;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.acceleration_name);
            cost = view.findViewById(R.id.acceleration_cost);
            check = view.findViewById(R.id.acceleration_check);
        }
    }
}
