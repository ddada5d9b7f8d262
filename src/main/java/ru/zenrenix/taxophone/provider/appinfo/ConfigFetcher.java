/*
 * Requests the remote configuration with a token and turns a successful reply into a TimedConfig
 * through ConfigMapper.
 */
package ru.zenrenix.taxophone.provider.appinfo;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.utils.parser.ConfigMapper;

public class ConfigFetcher {
    public static TimedConfig fetchConfig(String token) throws IOException{
        Response<JsonObject> response = ZenreNixApi.getInstance().requestConfig(token);
        if (response != null && response.isSuccessful()) {
            JsonObject config = response.body();
            // Success needs a present body whose code field is 0. A failed response, a missing
            // body or any other code ends in a bare IOException.
            if (config != null && config.get("code").getAsInt() == 0) {
                TimedConfig timedConfig = new ConfigMapper().parseTimedConfig(config);
                return timedConfig;
            } else {
                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }
}
