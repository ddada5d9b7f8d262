package ru.zenrenix.taxophone.startup;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.prefs.Preferences;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    @Test
    public void appVersionIsCheckedAgainstTheServerMinimum() throws Exception {
        Context context = RuntimeEnvironment.application;
        int installed = Preferences.getVersionCode(context);

        AppSettings.getInstance().saveCustomization(settingsWithMinVersion(installed));
        assertTrue(AppInitializer.isAppVersionSupported(context));

        AppSettings.getInstance().saveCustomization(settingsWithMinVersion(installed + 1));
        assertFalse(AppInitializer.isAppVersionSupported(context));
    }

    private static CustomizationInfo settingsWithMinVersion(int version) {
        return new Gson().fromJson("{\"min_version\":" + version + "}", CustomizationInfo.class);
    }
}
