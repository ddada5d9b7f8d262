/*
 * Writes CrewGroups as a root object with timestamp and a data object holding the crew_groups
 * array, the shape CrewGroupsDeserializer reads back.
 */
package ru.zenrenix.taxophone.provider.crew.repo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;

public class CrewGroupsSerializer implements JsonSerializer<CrewGroups> {

	@Override
	public JsonElement serialize(CrewGroups src, Type typeOfSrc, JsonSerializationContext context) {

		JsonObject root = new JsonObject();
		root.addProperty("timestamp", src.getTimestamp());

		JsonArray groups = new JsonArray();
		// Each group goes through the calling context, so adapters registered on that Gson apply
		// to CrewGroup.
		for (CrewGroup group : src.getGroups()) {
			groups.add(context.serialize(group));
		}

		JsonObject data = new JsonObject();
		data.add("crew_groups", groups);
		root.add("data", data);

		return root;
	}
}
