/*
 * Wraps the base context with a localized one from LocaleManager, so resources resolve in the
 * chosen language. It remembers the locale code seen at creation and recreates the activity on
 * resume when the code has changed, so a language picked on another screen takes effect on return.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.provider.locale.LocaleManager;

@SuppressLint("Registered")
class LocaleActivity extends LocationActivity {
    private String savedLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance()
                .getLocalizedContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedLocale = LocaleManager.getInstance().getLocaleCode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If getLocaleCode returned null during onCreate, no comparison is made and this activity
        // is never recreated for a locale change.
        if (savedLocale == null) {
            return;
        }

        String currentLang = LocaleManager.getInstance().getLocaleCode(this);

        if (!savedLocale.equals(currentLang)) {
            recreate();
        }
    }
}
