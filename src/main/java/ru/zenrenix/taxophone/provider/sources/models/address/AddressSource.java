package ru.zenrenix.taxophone.provider.sources.models.address;

import java.util.Date;

/**
 * Источник данных для записи истории адресов (см. RecentAddress).
 */
public interface AddressSource {

    String getTitle();

    String getAddress();

    String getCity();

    String getNote();

    double getLatitude();

    double getLongitude();

    int getUsageCount();

    Date getLastUsed();
}
