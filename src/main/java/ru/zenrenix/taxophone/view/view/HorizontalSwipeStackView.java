/*
 * Shows a list of items as a horizontally swipeable stack of three containers, holding the
 * previous, the selected and the next item. Each touch event goes first to a swipe controller
 * built over those containers and then to an inner tap detector, and a tap reports the current
 * selection to the click listener. The host supplies the item layout, the items, the adapter and
 * the listeners. Setting the layout inflates one copy of it into each container. selectItem and
 * bindItemView take positions in the items list, while setSelectedItem takes an item and compares
 * it with the current one by getId.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.SwipeStackController;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.adapter.ItemAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Item must implement Identifiable so that setSelectedItem can tell a new selection from the
 * current one by id rather than by reference.
 */
public class HorizontalSwipeStackView<Item extends HorizontalSwipeStackView.Identifiable> extends BaseView {
    public interface Identifiable {
        int getId();
    }
    public interface OnItemClickListener<Item> {
        void onItemClick(Item selectedItem);
    }

    public interface ItemSelectionListener<Item> {
        void onItemSelected(Item selectedItem);
    }

    /**
     * Held by reference exactly as passed to setItems and null until then, so every positional
     * method here needs setItems to have run first.
     */
    private List<Item> items;
    private Item selectedItem;
    private ViewGroup previousItemContainer;
    private ViewGroup selectedItemContainer;
    private ViewGroup nextItemContainer;

    private int itemLayoutResource;
    private ItemAdapter<Item> adapter;
    private OnItemClickListener<Item> clickListener;
    private ItemSelectionListener<Item> selectionListener;

    private SwipeStackController swipeController;
    private TapDetector tapDetector;

    public HorizontalSwipeStackView(Context context) {
        super(context);
        initViews();
    }

    public HorizontalSwipeStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    public HorizontalSwipeStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The three containers must be looked up before the swipe controller is created, because they
     * are handed to it. Every constructor runs this method.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_horizontal_swipe_stack_view, this, true);

        previousItemContainer = findViewById(R.id.previous_item_container);
        nextItemContainer = findViewById(R.id.next_item_container);
        selectedItemContainer = findViewById(R.id.selected_item_container);
        swipeController = ViewAnimations.createSwipeController(this, previousItemContainer, selectedItemContainer, nextItemContainer);
        tapDetector = new TapDetector();
    }

    /**
     * Each container is emptied before inflating, so calling setItemLayoutResource again replaces
     * the item views instead of stacking a second copy in each container.
     */
    private void refreshViews() {
        previousItemContainer.removeAllViews();
        selectedItemContainer.removeAllViews();
        nextItemContainer.removeAllViews();

        LayoutInflater.from(getContext()).inflate(itemLayoutResource, previousItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, selectedItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, nextItemContainer, true);

        ((ViewGroup.MarginLayoutParams)nextItemContainer.getLayoutParams()).leftMargin = ViewAnimations.getScreenWidth(getContext());
        nextItemContainer.requestLayout();
    }

    /**
     * The index must lie within items, or List.get throws. The listener is told on every call,
     * even when the same item is chosen again.
     */
    public void selectItem(int selectedItemIndex) {
        selectedItem = items.get(selectedItemIndex);

        if (selectionListener != null) {
            selectionListener.onItemSelected(selectedItem);
        }
    }

    /**
     * Indices outside the list, such as -1 or items.size(), are skipped without binding. For an
     * index in range the adapter must already be set.
     */
    public void bindItemView(int index, View view) {
        if (index >= 0 && index < items.size()) {
            adapter.bind(view, items.get(index));
        }
    }

    /**
     * With a null position, 0 is used and the first item becomes selected if the list is
     * non-empty. With a given position, only the controller is moved and selectedItem keeps its
     * old value. An empty or null list collapses the view to zero height and sets the tag. A
     * non-empty list restores wrap-content height and clears the tag.
     */
    public void setItems(List<Item> items, Integer selectedItemPosition) {
        this.items = items;

        if (selectedItemPosition == null) {
            selectedItemPosition = 0;
            if (items != null && !items.isEmpty()) selectedItem = items.get(selectedItemPosition);
        }

        swipeController.updateVisibleItems(selectedItemPosition);

        if (items == null || items.isEmpty()) {
            // Needs the view to have layout params already, since getLayoutParams() returns null
            // before the view is given them.
            getLayoutParams().height = 0;
            setTag("ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG");
        }
        else {
            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setTag(null);
        }
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        swipeController.handleTouchEvent(event);

        if (tapDetector.isTap(event) && clickListener != null) {
            clickListener.onItemClick(selectedItem);
        }

        return true;
    }

    @Override
    protected void onRefresh() {
    }

    public void setAdapter(ItemAdapter<Item> adapter) {
        this.adapter = adapter;
    }

    public void setClickListener(OnItemClickListener<Item> clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemLayoutResource(int resource) {
        itemLayoutResource = resource;
        refreshViews();
    }

    public void setSelectedItem(Item newSelectedItem) {
        // A null argument is ignored. A non-null argument counts as a change while nothing is
        // selected yet. The controller only moves when isReady() holds.
        boolean selectedItemChanged = newSelectedItem != null && (selectedItem == null || selectedItem.getId() != newSelectedItem.getId());

        if (selectedItemChanged) {
            selectedItem = newSelectedItem;

            if (isReady()) {
                swipeController.selectItem(items.indexOf(newSelectedItem));
            }
        }
    }

    public void setSelectionListener(ItemSelectionListener<Item> selectionListener) {
        this.selectionListener = selectionListener;
    }

    // Treats a down/up pair that moved less than 30 px on both axes as a tap.
    private class TapDetector {
        private Float downX;
        private Float downY;
        private Float upX;
        private Float upY;

        /**
         * Called for every touch event. Example: a down at (100, 200) and an up at (110, 215)
         * differ by 10 and 15, so it returns true on the up. An up at (160, 200) differs by 60, so
         * it returns false, and those coordinates stay until the next down resets them.
         */
        public boolean isTap(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // A new gesture drops the lift of the last one, which a swipe leaves behind.
                upX = null;
                upY = null;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getX();
                upY = event.getY();
            }

            if (upX != null && upY != null && downX != null && downY != null) {
                if (Math.abs(upX - downX) < 30 && Math.abs(upY - downY) < 30) {
                    // The pair is cleared on a tap, so the same down/up pair cannot be reported
                    // twice.
                    downX = null;
                    downY = null;
                    upX = null;
                    upY = null;

                    return true;
                }
            }

            return false;
        }
    }
}
