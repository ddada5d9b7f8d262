package ru.zenrenix.taxophone.provider.crew.repo;

import java.util.List;

import ru.zenrenix.taxophone.provider.storage.ConfigRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crew.model.EmptyCrewGroups;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Keeps the selected group and a subject for group updates. The groups themselves are read from
 * and written to ConfigRepository on every call.
 */
public class CrewGroupStorage {

	private CrewGroup selectedGroup;
	public io.reactivex.subjects.BehaviorSubject<CrewGroups> groupsSubject;


	/**
	 * Stored groups are published on construction only if present. A selection is always made, and
	 * it is the empty group when nothing is stored.
	 */
	public CrewGroupStorage() {
		groupsSubject = io.reactivex.subjects.BehaviorSubject.create();

		CrewGroups groups = ConfigRepository.getInstance().getCrewGroups();
		selectDefaultGroup(CrewGroupLoader.filterByAccess(groups));
		if (groups != null) {
			groupsSubject.onNext(groups);
		}
	}

	public static void persistCrewGroups(CrewGroups groups) {
		ConfigRepository.getInstance().saveCrewGroups(groups);
	}

	/**
	 * Returns -1 when no preference was saved. Otherwise the saved string is parsed as a group id.
	 */
	private int readPreferredGroupType() {
		String prefString = Preferences.getString("PreferdeCrewGroupType");
		return prefString.equalsIgnoreCase("") ? -1 : Integer.valueOf(prefString);
	}

	public CrewGroups getCrewGroups() {
		return ConfigRepository.getInstance().getCrewGroups();
	}

	/**
	 * Also saves the id as the preferred type, so later default selections prefer this group.
	 */
	public void saveSelectedGroup(CrewGroup group) {
		Preferences.putString("PreferdeCrewGroupType", String.valueOf(group.getId()));
		selectedGroup = group;
	}

	public CrewGroup getSelectedGroup() {
		return selectedGroup;
	}

	/**
	 * Groups are handed to ConfigRepository before reselecting and notifying, so the selection and
	 * the subscribers work with the new list.
	 */
	public void storeCrewGroups(CrewGroups groups) {
		ConfigRepository.getInstance().saveCrewGroups(groups);
		selectDefaultGroup(CrewGroupLoader.filterByAccess(groups));

		//оповестили о новых группах
		groupsSubject.onNext(groups);
	}

	/**
	 * Even the empty-group fallback goes through saveSelectedGroup, so its id overwrites the
	 * stored preference as well.
	 */
	public void selectDefaultGroup(CrewGroups groups) {
		//если ничего не найдено - выбираем пустую группу, так что выбранная группа установлена всегда
		EmptyCrewGroups empty = new EmptyCrewGroups();

		if (groups != null) {
			List<CrewGroup> crewGroups = groups.getGroups();
			int preferredType = readPreferredGroupType();

			if (crewGroups != null && !crewGroups.isEmpty()) {
				//попытаемся найти и выбрать предпочитаемую группу
				if (preferredType != -1) {
					//было предпочитаемое значение, пытаемся ее найти в списке загруженных
					for (CrewGroup group : crewGroups) {
						//нашли предпочитаемую группу, назначаем ее и выходим - работаем с предпочитаемой
						if (group.getId().equals(preferredType)) {
							saveSelectedGroup(group);
							return;
						}
					}
				}

				//либо не было ничего установлено, либо загруженные не имеют установленной
				//тогда просто берем первую загруженную
				saveSelectedGroup(crewGroups.get(0));
				return;
			}
		}

		//либо ничего не загружено, либо список пуст - ставим пустую группу
		saveSelectedGroup(empty);
	}

}
