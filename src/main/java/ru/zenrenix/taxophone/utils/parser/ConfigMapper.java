/*
 * Turns a server JsonObject into a TimedConfig or CrewGroups through a Gson that has only the
 * deserializers registered. These are the same deserializer classes ConfigRepository uses to read
 * its cache, so a parsed response and a cached copy are built by the same code.
 */
package ru.zenrenix.taxophone.utils.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.appinfo.ConfigDeserializer;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crew.repo.CrewGroupsDeserializer;

/**
 * Разбор ответов сервера {"code", "timestamp", "data"} в модели настроек.
 */
public class ConfigMapper {

    /**
     * No serializers here: this Gson is only used to parse and never writes JSON.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(TimedConfig.class, new ConfigDeserializer())
            .registerTypeAdapter(CrewGroups.class, new CrewGroupsDeserializer())
            .create();

    public TimedConfig parseTimedConfig(JsonObject json) {
        return gson.fromJson(json, TimedConfig.class);
    }

    public CrewGroups parseCrewGroups(JsonObject json) {
        return gson.fromJson(json, CrewGroups.class);
    }
}
