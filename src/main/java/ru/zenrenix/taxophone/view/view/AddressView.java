/*
 * A compound row that shows one route address: the departure point, an arrival point at a given
 * index, or a suggested address from a list. The setters for display type, arrival index,
 * selection and suggested model only store values. Once BaseView reports ready, onViewReady
 * applies them by running the text, icon, entrance, action-icon and width binders in turn. Most
 * binders read the order state from OrderManager at call time, so rebinding after the order
 * changes refreshes the row. Click listeners for the address area, entrance area and add and
 * delete icons go straight to those child views.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayModel;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayType;

public class AddressView extends BaseView {
    private View addressArea;
    private View entranceArea;

    private TextView titleView;
    private TextView subtitleView;
    private TextView entranceView;
    private TextView entranceLabel;
    private ImageView addIcon;
    private ImageView deleteIcon;
    private ImageView addressIcon;
    private ProgressBar loadingIndicator;

    private View fullAddressDivider;
    private View departureTitleDivider;
    private View departureEntranceDivider;

    /**
     * Read only for the SUGGESTED type; the other types take their address from OrderManager.
     */
    private AddressDisplayModel suggestedAddress;
    private AddressDisplayType displayingType;

    private boolean selected;
    /**
     * Position of this row's point in the order session. ARRIVAL uses it to fetch its point and to
     * tell whether this row is the last point; it defaults to 0 until set.
     */
    private int arrivalAddressIndex = 0;

    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflated without attaching and then added explicitly as a child of this view.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, false);
        addView(contentView);

        addressArea = contentView.findViewById(R.id.address_clickable_area);
        entranceArea = contentView.findViewById(R.id.entrance_clickable_area);

        titleView = contentView.findViewById(R.id.address_title);
        subtitleView = contentView.findViewById(R.id.address_subtitle);
        entranceView = contentView.findViewById(R.id.entrance_number);

        addressIcon = contentView.findViewById(R.id.address_icon);
        fullAddressDivider = contentView.findViewById(R.id.full_address_divider);
        departureTitleDivider = contentView.findViewById(R.id.departure_address_title_divider);
        departureEntranceDivider = contentView.findViewById(R.id.departure_address_entrance_divider);

        entranceLabel = contentView.findViewById(R.id.entrance_label);
        deleteIcon = contentView.findViewById(R.id.icon_delete_address);
        loadingIndicator = contentView.findViewById(R.id.progress_icon);
        addIcon = contentView.findViewById(R.id.add_address_icon);
        // Only the add icon's drawable is fixed at creation; the address icon changes on each
        // bindDisplay.
        addIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_balance, R.color.accent));
    }

    private void updateEntranceWidth() {
        // Until setDisplayingType is called there is nothing to size, so the width is left as laid
        // out.
        if (displayingType == null) return;

        switch (displayingType) {
            case SUGGESTED:
                setEntranceHalfWidth();
                break;

            case DEPARTURE:
                if (OrderManager.getInstance().isCallAllowed()) {
                    setEntranceFixedWidth();
                } else {
                    setEntranceHalfWidth();
                }
                break;

            case ARRIVAL:
                if (!OrderManager.getInstance().isRouteRequired()) {
                    setEntranceHalfWidth();
                    return;
                }

                // Only the last route point changes the width, depending on whether that point is
                // set. For example, with a point count of 3, only index 2 is resized, and rows at
                // indices 0 and 1 keep their previous width.
                int pointCount = OrderManager.getInstance().getSession().getPointCount();
                if (arrivalAddressIndex == (pointCount - 1)) {
                    if (OrderManager.getInstance().getSession().getPoint(arrivalAddressIndex) != null) {
                        setEntranceFixedWidth();
                    } else {
                        setEntranceHalfWidth();
                    }
                }
                break;
        }
    }

    private void setEntranceHalfWidth() {
        // Half of this view's current width in pixels, for example 360 for a 720-pixel row. Before
        // the first layout, getWidth returns 0, so the entrance collapses to zero width.
        entranceView.setWidth(getWidth() / 2);
    }

    private void setEntranceFixedWidth() {
        entranceView.setWidth(getResources().getDimensionPixelSize(R.dimen.suggested_addresses_view_entrance_width));
    }

    public void bindTexts() {
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE:
                Address departure = OrderManager.getInstance().getDepartureRoutePoint();
                // A departure with no address text shows the generic label in the secondary color
                // instead, with the subtitle hidden.
                if (departure != null && !TextUtils.isEmpty(departure.getAddressText())) {
                    AddressDisplayModel displayModel = new AddressDisplayModel(departure);
                    // A point known only by coordinates gets a fixed title string in place of the
                    // model's own title.
                    if (displayModel.isCoordinatesOnly()) {
                        displayModel.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    titleView.setText(displayModel.getTitle());
                    subtitleView.setText(displayModel.getSubtitle());

                    titleView.setVisibility(VISIBLE);
                    subtitleView.setVisibility(VISIBLE);

                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);

                } else {
                    titleView.setText(getContext().getString(R.string.departure_address_label));
                    subtitleView.setVisibility(GONE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);
                }
                break;

            case ARRIVAL:
                // Reads the point at arrivalAddressIndex, so the index must be set before binding,
                // or point 0 is shown.
                Address arrival = OrderManager.getInstance().getSession().getPoint(arrivalAddressIndex);
                if (arrival != null && !TextUtils.isEmpty(arrival.getAddressText())) {
                    AddressDisplayModel displayModel = new AddressDisplayModel(arrival);
                    if (displayModel.isCoordinatesOnly()) {
                        displayModel.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    titleView.setText(displayModel.getTitle());
                    subtitleView.setText(displayModel.getSubtitle());

                    titleView.setVisibility(VISIBLE);
                    subtitleView.setVisibility(VISIBLE);

                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);

                } else {
                    titleView.setText(getContext().getString(R.string.arrival_address_label));
                    subtitleView.setVisibility(GONE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);
                }
                break;

            case SUGGESTED:
                if (suggestedAddress != null) {
                    titleView.setText(suggestedAddress.getTitle());
                    subtitleView.setText(suggestedAddress.getSubtitle());

                    titleView.setVisibility(VISIBLE);
                    subtitleView.setVisibility(VISIBLE);

                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));

                } else {
                    titleView.setText(getContext().getString(R.string.departure_address_label));
                    subtitleView.setVisibility(GONE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                }

                // Suggestions let the subtitle wrap over several lines, while departure and
                // arrival keep it on one line.
                subtitleView.setSingleLine(false);
                break;
        }
    }

    public void bindDisplay() {
        if (displayingType == null) return;

        // The entrance label text is set for every type, even though bindEntrance may then hide
        // it.
        entranceLabel.setText(R.string.address_editable_entrance);

        switch (displayingType) {
            case DEPARTURE:
                addressIcon.setPadding(0, 0, 0, 0);

                // The selected flag picks the active or inactive icon; setSelectedStatus alone
                // does not redraw it.
                if (selected) {
                    addressIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_32_start_flag_active));
                } else {
                    addressIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_32_start_flag_inactive));
                }

                // When calls are allowed the entrance column is shown, so the departure row uses
                // the two split dividers instead of the full-width one.
                fullAddressDivider.setVisibility(OrderManager.getInstance().isCallAllowed() ? GONE : VISIBLE);
                departureTitleDivider.setVisibility(OrderManager.getInstance().isCallAllowed() ? VISIBLE : GONE);
                departureEntranceDivider.setVisibility(OrderManager.getInstance().isCallAllowed() ? VISIBLE : GONE);
                break;

            case ARRIVAL:
                addressIcon.setPadding(0, 0, 0, 0);

                if (selected) {
                    addressIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_32_finish_flag_active));
                } else {
                    addressIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_32_finish_flag_inactive));
                }

                fullAddressDivider.setVisibility(VISIBLE);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;

            case SUGGESTED:
                // Converts 8 units to pixels by scaling with horizontal dpi over the default
                // density of 160; for example, an xdpi of 320 gives 320 / 160 * 8 = 16 pixels on
                // each side.
                int padding = Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 8);
                addressIcon.setPadding(padding, padding, padding, padding);
                // A kind other than HOUSE, STREET or POINT leaves the previous icon in place,
                // while a missing model or kind clears it.
                if (suggestedAddress != null && suggestedAddress.getKind() != null) {
                    if (suggestedAddress.getKind().equals(AddressDisplayModel.AddressKind.HOUSE)) {
                        addressIcon.setImageResource(R.drawable.icon_house);
                    } else if (suggestedAddress.getKind().equals(AddressDisplayModel.AddressKind.STREET)) {
                        addressIcon.setImageResource(R.drawable.icon_street);
                    } else if (suggestedAddress.getKind().equals(AddressDisplayModel.AddressKind.POINT)) {
                        addressIcon.setImageResource(R.drawable.icon_point);
                    }
                } else {
                    addressIcon.setImageDrawable(null);
                }

                fullAddressDivider.setVisibility(GONE);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;
        }
    }

    public void bindEntrance() {
        // Checked before the type, so when calls are not allowed the entrance is hidden even if no
        // type has been set yet.
        if (!OrderManager.getInstance().isCallAllowed()) {
            entranceView.setVisibility(GONE);
            entranceLabel.setVisibility(GONE);
            return;
        }

        if (displayingType == null) return;

        switch (displayingType) {
            case ARRIVAL:
            case SUGGESTED:
                entranceView.setVisibility(GONE);
                entranceLabel.setVisibility(GONE);
                break;

            case DEPARTURE:
                // Only departure rows show the entrance, which is taken from the order's departure
                // point.
                AddressDisplayModel departureDisplayModel = new AddressDisplayModel(OrderManager.getInstance().getDepartureRoutePoint());
                entranceView.setText(departureDisplayModel.getEntrance());

                entranceView.setVisibility(VISIBLE);
                entranceLabel.setVisibility(VISIBLE);
                break;
        }
    }

    public void bindActionIcons() {
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE:
            case SUGGESTED:
                // Only the add icon is hidden here; the delete icon's visibility is left as it
                // was.
                addIcon.setVisibility(INVISIBLE);
                break;

            case ARRIVAL:
                if (!OrderManager.getInstance().isRouteRequired()) {
                    addIcon.setVisibility(INVISIBLE);
                    return;
                }

                int pointCount = OrderManager.getInstance().getSession().getPointCount();
                // Every arrival row shows delete when a route is required, but only the last row
                // decides the add icon, which becomes visible once that row's point is set.
                deleteIcon.setVisibility(VISIBLE);
                if (arrivalAddressIndex == (pointCount - 1)) {
                    Address arrival = OrderManager.getInstance().getSession().getPoint(arrivalAddressIndex);
                    addIcon.setVisibility(arrival != null ? VISIBLE : INVISIBLE);
                }

                break;
        }
    }

    @Override
    protected void onViewReady() {
        // No binder runs until BaseView's isReady is true. After that they run in turn, and each
        // returns early for a null display type, except bindEntrance, which may still hide the
        // entrance first.
        if (!isReady()) return;

        bindTexts();
        bindDisplay();
        bindEntrance();
        bindActionIcons();
        updateEntranceWidth();
    }

    public void setArrivalAddressIndex(int index) {
        this.arrivalAddressIndex = index;
    }

    public void setDeleteAddressClickListener(OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setDisplayingType(AddressDisplayType type) {
        this.displayingType = type;
    }

    public void setLoadingIndicator(boolean isLoading) {
        // The spinner takes the address icon's place while loading and gives it back afterwards.
        if (isLoading) {
            loadingIndicator.setVisibility(VISIBLE);
            addressIcon.setVisibility(GONE);
        } else {
            loadingIndicator.setVisibility(GONE);
            addressIcon.setVisibility(VISIBLE);
        }
    }

    public void setOnAddAddressClickListener(OnClickListener listener) {
        addIcon.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(OnClickListener listener) {
        addressArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceArea.setOnClickListener(listener);
    }

    public void setSelectedStatus(boolean selected) {
        this.selected = selected;
    }

    public void setSuggestedDisplayingAddress(AddressDisplayModel suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }
}
