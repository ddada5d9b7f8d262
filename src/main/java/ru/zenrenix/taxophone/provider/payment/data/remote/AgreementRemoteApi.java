/*
 * Fetches the card-binding agreement text with one synchronous call.
 */
package ru.zenrenix.taxophone.provider.payment.data.remote;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.GET;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;

/**
 * Текст соглашения о привязке карт (HTML).
 */
public class AgreementRemoteApi {

    interface Service {
        @GET("api/cards/agreement")
        Call<JsonObject> getAgreement();
    }

    /**
     * Builds the Retrofit service per call and returns the text field of the data that
     * ZenreNixApi.data extracts from the reply.
     */
    public static String getAgreementText() throws IOException {
        return ZenreNixApi.data(ZenreNixApi.getInstance().create(Service.class).getAgreement())
                .getAsJsonObject().get("text").getAsString();
    }
}
