package ru.zenrenix.taxophone.provider.crew.model;

/**
 * Пустая группа: выбирается, когда групп нет. Её id 0 сохраняется как предпочитаемая группа.
 */
public class EmptyCrewGroups extends CrewGroup {

	@Override
	public Integer getId() {
		return 0;
	}
}
