package ru.zenrenix.taxophone.provider.crew.model;

import java.util.List;

import ru.zenrenix.taxophone.provider.state.BaseModel;

/**
 * Список групп экипажей с меткой времени сервера, по которой видно, устарел ли он.
 */
public class CrewGroups extends BaseModel {

	private long timestamp;
	private List<CrewGroup> groups;

	public CrewGroups(Long timestamp, List<CrewGroup> groups) {
		this.timestamp = timestamp;
		this.groups = groups;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<CrewGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<CrewGroup> groups) {
		this.groups = groups;
	}
}
