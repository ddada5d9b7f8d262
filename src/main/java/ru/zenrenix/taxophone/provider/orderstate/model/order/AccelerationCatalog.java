package ru.zenrenix.taxophone.provider.orderstate.model.order;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.cost.models.CostItem;

/**
 * Ускорения заказа (доплаты за быстрый поиск), построенные из позиций стоимости класса машины.
 */
public class AccelerationCatalog {
    private final List<Acceleration> accelerations = new ArrayList<>();

    public void setItems(List<CostItem> items) {
        accelerations.clear();
        if (items == null) return;
        for (CostItem item : items) {
            accelerations.add(new Acceleration(item));
        }
    }

    public List<Acceleration> getAccelerations() {
        return accelerations;
    }

    /**
     * Called ahead of sending a new choice. What the server accepted is not kept, so nothing to forget.
     */
    public void reset() {
    }

    /**
     * The ids of the chosen accelerations.
     */
    public List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (Acceleration acceleration : accelerations) {
            if (acceleration.selected) ids.add(acceleration.item.getId());
        }
        return ids;
    }

    public static class Acceleration {
        private final CostItem item;
        private boolean selected;

        Acceleration(CostItem item) {
            this.item = item;
        }

        public CostItem getItem() {
            return item;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
