package ru.zenrenix.taxophone.provider.push_provider;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.prefs.Preferences;
import ru.zenrenix.taxophone.provider.startup.identity.AppIdProvider;

/**
 * Push notifications: registers this device (by its app id) on the taxi server and keeps the
 * payloads of the pushes received until the screens handle them.
 */
public class PushManager {
    private static final String PUSH_DISABLED = "PushDisabled";
    private static PushManager instance;

    interface PushService {
        @FormUrlEncoded
        @POST("api/push/register")
        Call<JsonObject> register(@Field("token") String token, @Field("device_id") String deviceId,
                                  @Field("enabled") boolean enabled);

        @FormUrlEncoded
        @POST("api/push/unregister")
        Call<JsonObject> unregister(@Field("device_id") String deviceId);
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    private String orderPushId;
    private String vtmChangePushData;
    private boolean vtmChangePushHandled;
    private boolean pendingNews;

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }

        return instance;
    }

    public void registerDevice() {
        send(service().register(AuthPrefs.getAuthToken(), AppIdProvider.getAppId(), isPushEnabled()));
    }

    /**
     * Stops the pushes of the session and drops the payloads not handled yet.
     */
    public void unregister() {
        send(service().unregister(AppIdProvider.getAppId()));
        setOrderPushData(null);
        vtmChangePushData = null;
        pendingNews = false;
    }

    public boolean isPushEnabled() {
        return !Preferences.isFlagSet(PUSH_DISABLED);
    }

    public void setPushEnabled(boolean enabled) {
        Preferences.setFlag(PUSH_DISABLED, !enabled);
        registerDevice();
    }

    /**
     * True once per news push received.
     */
    public boolean hasPendingNews() {
        final boolean pending = pendingNews;
        pendingNews = false;
        return pending;
    }

    public void setPendingNews() {
        pendingNews = true;
    }

    public boolean hasVtmChangePush() {
        return !TextUtils.isEmpty(vtmChangePushData);
    }

    public boolean isVtmChangePushHandled() {
        return vtmChangePushHandled;
    }

    public void setVtmChangePushHandled(boolean handled) {
        vtmChangePushHandled = handled;
    }

    /**
     * The id of the service the push offers to change to.
     */
    public String getVtmChangePushData() {
        return vtmChangePushData;
    }

    /**
     * Keeps the service id of a service-change push; a new push is offered again.
     */
    public void setVtmChangePushData(String data) {
        vtmChangePushData = data;
        vtmChangePushHandled = false;
    }

    public boolean hasOrderPush() {
        return !TextUtils.isEmpty(orderPushId);
    }

    /**
     * Takes the order id from the payload of an order push; null clears it.
     */
    public void setOrderPushData(Map data) {
        orderPushId = data == null ? null : (String) data.get("order_id");
    }

    public void setOrderPushId(String id) {
        orderPushId = id;
    }

    public String getOrderPushId() {
        return orderPushId;
    }

    private PushService service() {
        return ZenreNixApi.getInstance().create(PushService.class);
    }

    private void send(Call<JsonObject> call) {
        disposables.add(Completable.fromAction(() -> ZenreNixApi.data(call))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> ErrorLogger.getInstance().log(getClass(), "Push registration sent"),
                        ErrorLogger.getInstance()::logError));
    }
}
