/*
 * Reports a chosen language to the server. send reads the build hash and builds the body
 * {"options":{"language":code}} right away, then returns a Completable whose action posts them.
 * The Completable completes only when the response is successful and its JSON "code" is 0, and
 * errors with IOException otherwise.
 */
package ru.zenrenix.taxophone.provider.locale.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import io.reactivex.Completable;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

class LocaleOptionsSender {
    static Completable send(LocaleOption option) {
        final String hash = AppInitializer.getInstance()
                .getBuildInfo();
        final JsonObject body = buildBody(option);
        return Completable.fromAction(() -> postOptions(hash, body));
    }

    private static JsonObject buildBody(LocaleOption option) {
        final JsonObject options = new JsonObject();
        options.add("language", new JsonPrimitive(option.getCode()));
        final JsonObject body = new JsonObject();
        body.add("options", options);
        return body;
    }

    private static void postOptions(String hash, JsonObject body) throws IOException {
        // Returns the Response directly, so the request runs inside the Completable's action on
        // the subscribing thread.
        final Response<JsonObject> response = ZenreNixApi.getInstance()
                .sendLanguageOptions(hash, body);
        if (response != null && response.isSuccessful()) {
            final JsonObject data = response.body();
            try {
                if (data == null) {
                    throw new IOException();
                }

                // A missing or non-numeric "code" throws, is logged here and falls through to the
                // IOException below, as does any nonzero code.
                if (data.get("code").getAsInt() == 0) {
                    return;
                }

            } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                ErrorLogger.getInstance()
                        .logError(e);
            }
        }

        // Reached for a null, unsuccessful or nonzero response, so every path except code 0 errors
        // the Completable.
        throw new IOException();
    }
}
