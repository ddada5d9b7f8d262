/*
 * Rebuilds a TimedConfig from a JSON object holding a numeric timestamp and a nested data object,
 * the shape ConfigSerializer writes. The timestamp is read directly, and data is bound to
 * ConfigData by a separate Gson instance.
 */
package ru.zenrenix.taxophone.provider.appinfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.appinfo.model.ConfigData;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;

public class ConfigDeserializer implements JsonDeserializer<TimedConfig> {

    @Override
    public TimedConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject configObject = json.getAsJsonObject();

        Long timestamp = configObject.get("timestamp").getAsLong();

        // This Gson is independent of the one that called this adapter. Unlike Gson's default, it
        // also skips final fields.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(
                        Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        ConfigData configData = gson.fromJson(configObject.get("data").getAsJsonObject(), ConfigData.class);

        return new TimedConfig(timestamp, configData);
    }
}
