package ru.zenrenix.taxophone.provider.modules;

import ru.zenrenix.taxophone.provider.order.OrderManager;

/**
 * Какие выборы доступны пользователю при текущем каталоге.
 */
public class ModuleCompatibility {

    private static ModuleCompatibility instance;

    public static synchronized ModuleCompatibility getInstance() {
        if (instance == null) {
            instance = new ModuleCompatibility();
        }
        return instance;
    }

    /**
     * True when the catalogue offers more than one city to choose from.
     */
    public boolean isSelectableItemsPluginAvailable() {
        return OrderManager.getInstance().getItems(true).size() > 1;
    }

    /**
     * True when the catalogue offers more than one service to choose from.
     */
    public boolean isServiceSelectionAvailable() {
        return OrderManager.getInstance().getOrders().size() > 1;
    }
}
