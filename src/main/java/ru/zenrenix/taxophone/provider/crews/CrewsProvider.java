package ru.zenrenix.taxophone.provider.crews;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.Single;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.settings.AppSettings;

/**
 * Свободные экипажи рядом с точкой подачи: запрос к серверу и периодическое обновление.
 */
public class CrewsProvider {
    private static final long DEFAULT_REFRESH_MS = 10000;

    interface Api {
        @GET("api/crews")
        Call<JsonObject> crews(@Query("token") String token, @Query("lat") double lat, @Query("lon") double lon);
    }

    private static CrewsProvider instance;

    public static synchronized CrewsProvider getInstance() {
        if (instance == null) {
            instance = new CrewsProvider();
        }
        return instance;
    }

    public boolean isCrewsDisplayEnabled() {
        return AppSettings.getInstance().getBoolean("show_crews");
    }

    /**
     * Milliseconds between two refreshes of the map's crews (the service's setting, in seconds).
     */
    public long getCrewsRefreshInterval() {
        int seconds = AppSettings.getInstance().getInt("crews_refresh_interval");
        return seconds > 0 ? seconds * 1000L : DEFAULT_REFRESH_MS;
    }

    /**
     * Loads the crews near the departure at once and then at the refresh interval. A failed load
     * (no departure yet, no network) is logged and the next tick tries again.
     */
    public Flowable<List<CrewInfo>> observeCrews() {
        return Flowable.interval(0, getCrewsRefreshInterval(), TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .concatMapMaybe(tick -> requestAvailableCrews().toMaybe()
                        .doOnError(ErrorLogger.getInstance()::logError)
                        .onErrorComplete());
    }

    /**
     * The free crews near the departure point; they also go to CrewRepository.
     */
    public Single<List<CrewInfo>> requestAvailableCrews() {
        return Single.fromCallable(() -> {
            Address departure = OrderManager.getInstance().getDepartureRoutePoint();
            if (departure == null || !departure.hasLocation()) throw new IOException("no departure point");

            JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance().create(Api.class)
                    .crews(AuthManager.getInstance().getAuthToken(), departure.getLatitude(), departure.getLongitude()));
            List<CrewInfo> crews = new Gson().fromJson(data, new TypeToken<List<CrewInfo>>() {
            }.getType());
            CrewRepository.getInstance().setAvailableCrews(crews);
            return crews;
        });
    }
}
