/*
 * Fetches the crew group list from the server and narrows a list to the current city.
 * fetchCrewGroups accepts only a non-null, HTTP-successful reply with a body whose code is 0. It
 * hands the whole JSON object to ConfigMapper. filterByAccess runs before CrewGroupStorage and the
 * repository choose a default group.
 */
package ru.zenrenix.taxophone.provider.crew.repo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.utils.parser.ConfigMapper;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.City;

public class CrewGroupLoader {

	//получаем данные с сервера
	public static CrewGroups fetchCrewGroups() throws JsonParseException, IllegalStateException, IOException {
		Response<JsonObject> response = ZenreNixApi.getInstance().getCrewGroups();
		// Anything other than an accepted reply falls through to the IOException at the end.
		if (response != null && response.isSuccessful()) {
			JsonObject jsonObject = response.body();
			if (jsonObject == null) {
				throw new IOException();
			}

			JsonElement codeElement = jsonObject.get("code");
			if (codeElement.getAsInt() == 0) {
				ConfigMapper mapper = new ConfigMapper();
				return mapper.parseCrewGroups(jsonObject);
			}
		}
		throw new IOException();
	}

	//фильтруем группы экипажей по текущему городу
	public static CrewGroups filterByAccess(CrewGroups crewGroups) {
		// A null argument or a null list comes back as given, and so does an empty list.
		if (crewGroups != null && crewGroups.getGroups() != null) {
			if (crewGroups.getGroups().isEmpty()) {
				return crewGroups;
			}

			City currentCity = OrderManager.getInstance().getCurrentItem();
			List<CrewGroup> groups = crewGroups.getGroups();

			List<CrewGroup> filteredList = new ArrayList<>();

			if (currentCity != null) {
				//оставляем группы текущего города и группы без города
				int cityId = currentCity.getId();

				//если текущий город == 0 - вернем все
				if (cityId == 0) {
					return crewGroups;
				}

				int size = groups.size();
				for (int i = 0; i < size; i++) {
					CrewGroup group = groups.get(i);
					long groupCity = group.getCityId();

					// Groups with city 0 are kept for every city. With city 3, groups of cities 3,
					// 0 and 7 become the first two.
					if (groupCity == cityId || groupCity == 0) {
						filteredList.add(groups.get(i));
					}
				}

				// Replaces the list inside the argument and returns that same object, so every
				// holder of it sees only the filtered groups.
				crewGroups.setGroups(filteredList);
			} else {
				//если города нет, возвращаем все группы
				return crewGroups;
			}
		}
		return crewGroups;
	}
}
