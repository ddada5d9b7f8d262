package ru.zenrenix.taxophone.provider.order.storage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.GET;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Загружает каталог профилей и городов с сервера такси и отмечает в нём сохранённый выбор.
 */
public class StateLoader {

    interface CatalogService {
        @GET("api/catalog")
        Call<JsonObject> getCatalog();
    }

    /**
     * Without a usable answer from the server, the copy that StateWriter kept is used; with no
     * copy either, the IOException is thrown.
     */
    public static OrderCatalog load() throws IOException {
        OrderCatalog catalog;
        try {
            catalog = fetch();
        } catch (IOException e) {
            String saved = Preferences.getString(StateWriter.KEY_CATALOG);
            if (saved.isEmpty()) {
                throw e;
            }
            catalog = new Gson().fromJson(saved, OrderCatalog.class);
        }
        SelectionStore.restore(catalog);
        return catalog;
    }

    private static OrderCatalog fetch() throws IOException {
        return new Gson().fromJson(ZenreNixApi.data(ZenreNixApi.getInstance().create(CatalogService.class)
                .getCatalog()), OrderCatalog.class);
    }
}
