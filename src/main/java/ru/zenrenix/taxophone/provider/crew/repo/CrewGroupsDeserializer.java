/*
 * Builds CrewGroups from a JSON object that has a top-level timestamp and a data object holding
 * the crew_groups array. This is the layout CrewGroupsSerializer writes, so the two can
 * round-trip.
 */
package ru.zenrenix.taxophone.provider.crew.repo;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;

/**
 * Десериализатор групп экипажей: метка времени и список групп из data.crew_groups
 */
public class CrewGroupsDeserializer implements JsonDeserializer<CrewGroups> {

	@Override
	public CrewGroups deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject mainResponse = json.getAsJsonObject();

		// A missing timestamp, data or crew_groups key makes get return null, and the chained call
		// throws NullPointerException rather than JsonParseException.
		Long timestamp = mainResponse.get("timestamp")
				.getAsLong();

		JsonArray crewGroupsElement = mainResponse.get("data")
				.getAsJsonObject().get("crew_groups")
				.getAsJsonArray();

		// A separate Gson parses the array reflectively, skipping final, transient and static
		// fields of CrewGroup.
		List<CrewGroup> groupList = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
				.create()
				.fromJson(crewGroupsElement, new TypeToken<ArrayList<CrewGroup>>(){}.getType() );

		return new CrewGroups(timestamp, groupList);
	}
}
