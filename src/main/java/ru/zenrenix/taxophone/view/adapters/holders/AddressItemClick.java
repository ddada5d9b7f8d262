/*
 * View holder for one history row. The constructor finds the title and address views and attaches
 * a tap handler once. bind then fills the views for whichever entry the row shows at the moment.
 * Taps report the row's current adapter position and are dropped when the row has none. Subclasses
 * add further gestures on the same item view.
 */
package ru.zenrenix.taxophone.view.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;

/**
 * Row of the address history: title and address; a tap reports the row's position.
 */
public class AddressItemClick extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView addressView;

    public AddressItemClick(View itemView, OnItemClickListener listener) {
        super(itemView);
        titleView = itemView.findViewById(R.id.address_item_title);
        addressView = itemView.findViewById(R.id.address_item_address);
        itemView.setOnClickListener(v -> {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition());
            }
        });
    }

    public void bind(RecentAddress address) {
        // An address without its own title shows the address text as the title.
        boolean hasTitle = !TextUtils.isEmpty(address.getTitle());
        titleView.setText(hasTitle ? address.getTitle() : address.getAddress());
        addressView.setText(address.getAddress());
        // The second line appears only when there is a real title and a non-empty address. For
        // example, title "Home" with an address shows both lines; with no title, the address is
        // already in the title line, so the second line is hidden.
        addressView.setVisibility(hasTitle && !TextUtils.isEmpty(address.getAddress()) ? View.VISIBLE : View.GONE);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
