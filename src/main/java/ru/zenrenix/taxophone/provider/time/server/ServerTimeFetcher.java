/*
 * Fetches the server's current time and parses it, turning every failure into a SyncException.
 */
package ru.zenrenix.taxophone.provider.time.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.time.ServerTimeSync.SyncException;

/**
 * Получение серверного времени
 */

public class ServerTimeFetcher {

    public static Date fetchServerTime() throws SyncException {
        Response<JsonObject> response = ZenreNixApi.getInstance().requestServerTime();
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                // Success needs code 0 and a data.server_time string of 14 digits in
                // yyyyMMddHHmmss layout, parsed in the device's default time zone.
                if (jsonObject != null && jsonObject.get("code").getAsInt() == 0) {
                    String stringDate = jsonObject.get("data").getAsJsonObject().get("server_time").getAsString();
                    return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stringDate);
                }
            } catch (JsonParseException | IllegalStateException | ParseException ex) {
                // Parse and shape errors are logged, then fall through to the same SyncException
                // as a failed response or a nonzero code.
                ErrorLogger.getInstance().logError(ex);
            }
        }
        throw new SyncException();
    }
}
