/*
 * Shows address suggestions as rows, each an AddressView built in code rather than inflated and
 * set to the suggested display type once, when it is created. Binding hands the model at the row's
 * position to the view and then runs its bind steps for texts, display, entrance and action icons,
 * in that order. Taps come back as the row's current index through the listener. setItems replaces
 * the list and redraws all rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.zenrenix.taxophone.view.view.AddressView;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayModel;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayType;

/**
 * Список найденных и недавних адресов: каждая строка — {@link AddressView} в режиме подсказки.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private ArrayList<AddressDisplayModel> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setItems(ArrayList<AddressDisplayModel> items) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public AddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(parent.getContext());
        // The view is created without a parent, so it gets RecyclerView layout params here: full
        // width, with height from its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setDisplayingType(AddressDisplayType.SUGGESTED);
        return new AddressHolder(view);
    }

    @Override
    public void onBindViewHolder(AddressHolder holder, int position) {
        AddressView view = holder.addressView;
        // The model is handed over before the four bind calls below run.
        view.setSuggestedDisplayingAddress(items.get(position));
        view.bindTexts();
        view.bindDisplay();
        view.bindEntrance();
        view.bindActionIcons();
        // The click listener is set again on every bind, so a recycled view reports its new row. A
        // tap on a row that no longer has a position (NO_POSITION) is ignored.
        view.setOnAddressClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (listener != null && index != RecyclerView.NO_POSITION) {
                listener.onItemClick(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AddressHolder extends RecyclerView.ViewHolder {
        final AddressView addressView;

        AddressHolder(AddressView view) {
            super(view);
            addressView = view;
        }
    }
}
