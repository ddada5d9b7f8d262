/*
 * Immutable pair of ConfigData and a long timestamp, set only in the constructor and read through
 * getters.
 */
package ru.zenrenix.taxophone.provider.appinfo.model;

import ru.zenrenix.taxophone.provider.state.BaseModel;

public class TimedConfig extends BaseModel {

    private ConfigData data;
    private long timestamp;

    public TimedConfig(long timestamp, ConfigData data){
        this.timestamp = timestamp;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ConfigData getData() {
        return data;
    }
}
