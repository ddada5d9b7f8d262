/*
 * Writes a TimedConfig as an object with a timestamp property and a data property, which
 * ConfigDeserializer reads back.
 */
package ru.zenrenix.taxophone.provider.appinfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;

public class ConfigSerializer implements JsonSerializer<TimedConfig> {

    @Override
    public JsonElement serialize(TimedConfig src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject configObject = new JsonObject();
        configObject.addProperty("timestamp", src.getTimestamp());
        // Data goes through the calling context, so the calling Gson's settings apply to
        // ConfigData.
        configObject.add("data", context.serialize(src.getData()));
        return configObject;
    }
}
