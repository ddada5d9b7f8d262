/*
 * Singleton front for the crew group list and the selected group, delegating state to one
 * CrewGroupStorage created with it. loadCrewGroups returns a lazy Completable that fetches groups,
 * marks them network-valid, persists them and hands them to storage. Storage then picks the
 * selected group again and pushes the list to the BehaviorSubject returned by
 * getCrewGroupsSubject. Selecting by type falls back to storage's default choice when the id is
 * not among the stored groups.
 */
package ru.zenrenix.taxophone.provider.crew;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.List;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.state.BaseModel.ValidationStatus;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crew.repo.CrewGroupLoader;
import ru.zenrenix.taxophone.provider.crew.repo.CrewGroupStorage;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;

public class CrewGroupRepository {

	private static CrewGroupRepository instance;

	private CrewGroupStorage storage;
	private io.reactivex.subjects.BehaviorSubject<CrewGroups> crewGroupsSubject;

	public static CrewGroupRepository getInstance() {
		if (instance == null) {
			synchronized (CrewGroupRepository.class) {
				if (instance == null) {
					instance = new CrewGroupRepository();
				}
			}
		}
		return instance;
	}

	private CrewGroupRepository() {
		storage = new CrewGroupStorage();
		// The same subject object as storage's, so groups emitted by storeCrewGroups reach
		// getCrewGroupsSubject subscribers.
		crewGroupsSubject = storage.groupsSubject;
	}

	/**
	 * The profile must be non-null. A null list or differing timestamps, such as 100 against 120,
	 * count as a different group.
	 */
	public static boolean isDifferentGroup(CrewGroups groups, ClientProfile profile) {
		return groups == null || groups.getTimestamp() != profile.getCrewGroupsTimestamp();
	}

	/**
	 * The lookup uses the unfiltered list, but the fallback chooses among city-filtered groups:
	 * the preferred type, else the first group, else an empty group.
	 */
	public void selectGroupType(int type) {
		CrewGroup group = findGroupById(type);
		if (group != null) {
			saveSelectedGroup(group);
		} else {
			storage.selectDefaultGroup(getFilteredCrewGroups());
		}
	}

	public void saveSelectedGroup(CrewGroup group) {
		storage.saveSelectedGroup(group);
	}

	public void saveCrewGroups(CrewGroups groups) {
		storage.storeCrewGroups(groups);
	}

	public Completable loadCrewGroups() {
		ErrorLogger.getInstance().log(CrewGroupRepository.class, "LOADING", "I started");

		// Nothing runs until subscription. A fetch IOException arrives as the Completable's error.
		return Maybe.fromCallable((Callable<CrewGroups>) CrewGroupLoader::fetchCrewGroups)
				.map(crewGroups -> {
					// The status is set before persisting, so the saved copy carries
					// NETWORK_VALID.
					crewGroups.setStatus(ValidationStatus.NETWORK_VALID);
					CrewGroupStorage.persistCrewGroups(crewGroups);
					storage.storeCrewGroups(crewGroups);
					return crewGroups;
				})
				.ignoreElement();
	}

	/**
	 * Returns null when nothing is stored or no id matches.
	 */
	public CrewGroup findGroupById(int id) {
		CrewGroups groups = storage.getCrewGroups();
		if (groups == null) {
			return null;
		}

		List<CrewGroup> crewGroups = groups.getGroups();
		for (CrewGroup group : crewGroups) {
			if (group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}

	public CrewGroups getCrewGroups() {
		return storage.getCrewGroups();
	}

	public CrewGroups getFilteredCrewGroups() {
		return CrewGroupLoader.filterByAccess(storage.getCrewGroups());
	}

	public CrewGroup getSelectedGroup() {
		return storage.getSelectedGroup();
	}

	public int getSelectedGroupType() {
		return storage.getSelectedGroup() != null ? storage.getSelectedGroup().getId() : 0;
	}

	/**
	 * The next getInstance builds a new storage that reloads from ConfigRepository. Anyone holding
	 * the old instance keeps its storage and subject.
	 */
	public void resetInstance() {
		instance = null;
	}

	public io.reactivex.subjects.BehaviorSubject<CrewGroups> getCrewGroupsSubject() {
		return crewGroupsSubject;
	}
}
