package ru.zenrenix.taxophone.provider.groupsettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;

/**
 * Настройки, выбранные клиентом для каждого класса машины: id принятых сервером ускорений.
 * Они уходят с запросом стоимости этого класса.
 */
public class GroupSettingsManager {
    private static GroupSettingsManager instance;

    private final Map<Integer, List<Long>> settings = new HashMap<>();

    public static synchronized GroupSettingsManager getInstance() {
        if (instance == null) {
            instance = new GroupSettingsManager();
        }
        return instance;
    }

    /**
     * The settings of the group for a request; empty without a group.
     */
    public synchronized List<Long> getSettings(CrewGroup group) {
        List<Long> list = group != null ? settings.get(group.getId()) : null;
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public synchronized void setSettings(CrewGroup group, List<Long> values) {
        if (group != null) settings.put(group.getId(), new ArrayList<>(values));
    }

    /**
     * What to keep across a new sign-in: the settings of the group.
     */
    public List<Long> getSettingsState(CrewGroup group) {
        return getSettings(group);
    }

    /**
     * Puts saved settings back on the selected group (restored just before).
     */
    public void restoreSettings(List<Long> state) {
        if (state != null) setSettings(CrewGroupRepository.getInstance().getSelectedGroup(), state);
    }
}
