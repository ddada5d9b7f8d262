package ru.zenrenix.taxophone.provider.order.storage;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Сохраняет загруженный каталог на устройстве; StateLoader берёт его, когда сервер недоступен.
 */
public class StateWriter {

    static final String KEY_CATALOG = "OrderCatalog";

    public static void write(OrderCatalog catalog) {
        Preferences.putString(KEY_CATALOG, new Gson().toJson(catalog));
    }
}
