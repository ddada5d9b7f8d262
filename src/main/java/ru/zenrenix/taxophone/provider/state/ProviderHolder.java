/*
 * Plain holder for tariff, crew group, payment and driver settings objects, with no logic of its
 * own.
 */
package ru.zenrenix.taxophone.provider.state;

import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.cost.model.TariffSettings;

public class ProviderHolder {

	/**
	 * All four fields start null until their setter runs. Getters return the stored reference
	 * without copying it.
	 */
	private TariffSettings tariffSettings;

	private CrewGroups crewGroups;

	private CustomizationInfo paymentSettings;

	private TimedConfig driverSettings;

	public TariffSettings getTariffSettings() {
		return tariffSettings;
	}

	public void setCrewGroups(CrewGroups crewGroups) {
		this.crewGroups = crewGroups;
	}

	public void setPaymentSettings(CustomizationInfo paymentSettings) {
		this.paymentSettings = paymentSettings;
	}

	public void setTariffSettings(TariffSettings tariffSettings) {
		this.tariffSettings = tariffSettings;
	}

	public void setDriverSettings(TimedConfig driverSettings) {
		this.driverSettings = driverSettings;
	}

	public CrewGroups getCrewGroups() {
		return crewGroups;
	}

	public CustomizationInfo getPaymentSettings() {
		return paymentSettings;
	}

	public TimedConfig getDriverSettings() {
		return driverSettings;
	}
}
