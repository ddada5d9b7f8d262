/*
 * Builds one Retrofit client for the taxi server with a Gson converter and exposes its endpoints
 * as blocking calls on the caller's thread. The wrappers fail in two ways: config, client info,
 * crew groups and language options throw IOException, while the auth calls and server time return
 * null through quietly. Other classes build their own endpoint interfaces on the same client
 * through create, and data unwraps the common reply envelope of code, descr and data. The first
 * getInstance must come after the Application's onCreate, because the constructor reads the base
 * URL resource through TaxophoneApplication.getInstance.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Клиент сервера такси. Все вызовы синхронные; адрес сервера задан настройкой api_base_url.
 */
public class ZenreNixApi {

    /**
     * Paths are relative to the base URL. Form-encoded methods send their fields in the request
     * body, and a boolean field goes as the text true or false.
     */
    interface Service {
        @GET("api/config")
        Call<JsonObject> requestConfig(@Query("token") String token);

        @FormUrlEncoded
        @POST("api/auth/check_phone")
        Call<JsonObject> checkPhone(@Field("token") String token, @Field("info_client") String infoClient,
                                    @Field("phone") String phone);

        @FormUrlEncoded
        @POST("api/auth/check_code")
        Call<JsonObject> checkCode(@Field("code") String code, @Field("phone") String phone);

        @FormUrlEncoded
        @POST("api/auth/register")
        Call<JsonObject> registerUser(@Field("info_client") String infoClient, @Field("phone") String phone,
                                      @Field("first_name") String firstName, @Field("last_name") String lastName,
                                      @Field("agreement") boolean agreement);

        @FormUrlEncoded
        @POST("api/auth/send_code")
        Call<JsonObject> sendAuthCode(@Field("info_client") String infoClient, @Field("phone") String phone,
                                      @Field("name") String name, @Field("fast_auth_disabled") String fastAuthDisabled,
                                      @Field("reason") String reason, @Field("need_save") boolean needSave);

        @GET("api/client_info")
        Call<JsonObject> getClientInfo(@Query("token") String token);

        @GET("api/crew_groups")
        Call<JsonObject> getCrewGroups();

        /**
         * The hash goes in the query string, and the JsonObject is serialized by the Gson
         * converter as the request body.
         */
        @POST("api/language_options")
        Call<JsonObject> sendLanguageOptions(@Query("hash") String hash, @Body JsonObject body);

        @GET("api/server_time")
        Call<JsonObject> requestServerTime();
    }

    private static ZenreNixApi instance;

    private final Retrofit retrofit;
    private final Service service;

    /**
     * The base URL must be a valid absolute URL ending in a slash, or the Retrofit builder throws
     * here.
     */
    private ZenreNixApi() {
        retrofit = new Retrofit.Builder()
                .baseUrl(TaxophoneApplication.getInstance().getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(Service.class);
    }

    /**
     * synchronized so that two threads calling first at the same moment still share one client.
     */
    public static synchronized ZenreNixApi getInstance() {
        if (instance == null) {
            instance = new ZenreNixApi();
        }
        return instance;
    }

    /** Builds a Retrofit service of another part of the app on the same server. */
    public <T> T create(Class<T> type) {
        // The new service shares the base URL and the Gson converter.
        return retrofit.create(type);
    }

    public Response<JsonObject> requestConfig(String token) throws IOException {
        // Only transport failures throw; a non-2xx reply comes back as a Response whose body is
        // null.
        return service.requestConfig(token).execute();
    }

    public Response<JsonObject> checkPhone(String token, String infoClient, String phone) {
        // A null result means the request could not be made; a non-null one may still carry an
        // HTTP error code.
        return quietly(service.checkPhone(token, infoClient, phone));
    }

    public Response<JsonObject> checkCode(String code, String phone) {
        return quietly(service.checkCode(code, phone));
    }

    public Response<JsonObject> registerUser(String infoClient, String phone, String firstName,
                                             String lastName, boolean agreement) {
        return quietly(service.registerUser(infoClient, phone, firstName, lastName, agreement));
    }

    public Response<JsonObject> sendAuthCode(String infoClient, String phone, String name,
                                             String fastAuthDisabled, String reason, boolean needSave) {
        return quietly(service.sendAuthCode(infoClient, phone, name, fastAuthDisabled, reason, needSave));
    }

    public Response<JsonObject> getClientInfo(String token) throws IOException {
        return service.getClientInfo(token).execute();
    }

    public Response<JsonObject> getCrewGroups() throws IOException {
        return service.getCrewGroups().execute();
    }

    public Response<JsonObject> sendLanguageOptions(String hash, JsonObject body) throws IOException {
        return service.sendLanguageOptions(hash, body).execute();
    }

    public Response<JsonObject> requestServerTime() {
        return quietly(service.requestServerTime());
    }

    /**
     * Executes the call and gives the "data" of a reply with code 0; anything else is an
     * IOException with the server's text.
     */
    public static JsonElement data(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        JsonObject body = response.body();
        // A reply without a parsed body, such as a 500 with an HTML page, gives the message HTTP
        // 500.
        if (body == null || !body.has("code")) {
            throw new IOException("HTTP " + response.code());
        }
        if (body.get("code").getAsInt() != 0) {
            // With descr the message is the server's text; without it the whole body is used, for
            // example {"code":5}.
            throw new IOException(body.has("descr") ? body.get("descr").getAsString() : body.toString());
        }
        // If the reply has no data key, the result is null rather than an exception.
        return body.get("data");
    }

    /** The auth calls and the server time answer null when the server can't be reached. */
    private static Response<JsonObject> quietly(Call<JsonObject> call) {
        try {
            // Only IOException is swallowed; runtime errors from the call still propagate to the
            // caller.
            return call.execute();
        } catch (IOException e) {
            return null;
        }
    }
}
