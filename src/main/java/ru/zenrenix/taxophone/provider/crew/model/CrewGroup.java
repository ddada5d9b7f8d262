package ru.zenrenix.taxophone.provider.crew.model;

import com.google.gson.annotations.SerializedName;

/**
 * Группа экипажей (класс автомобиля) из data.crew_groups. Город 0 означает группу без города.
 */
public class CrewGroup {

	@SerializedName("id")
	private Integer id;

	@SerializedName("city_id")
	private long cityId;

	@SerializedName("name")
	private String name;

	public Integer getId() {
		return id;
	}

	public long getCityId() {
		return cityId;
	}

	public String getName() {
		return name;
	}
}
