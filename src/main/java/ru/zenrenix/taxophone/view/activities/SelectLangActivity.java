/*
 * Lists the language options from LocaleManager in a single-choice list and switches the language
 * on a tap. The options load on the io scheduler, then showLocales fills the list, checks the
 * current option and installs the click handler, so taps only work after the load. Choosing any
 * option other than the current one hands it to LocaleManager and recreates the activity, which
 * loads the list again.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Language choice: the app's languages and the device language. A choice is saved, applied and
 * sent to the server by LocaleManager, and the screen is recreated in the new language.
 */
public class SelectLangActivity extends BaseActivity {

    /**
     * Holds the locale subscription; onDestroy clears it so a late result does not reach a
     * destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ListView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectLangActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        setupTopBar(getString(R.string.activity_select_lang_title));

        listView = findViewById(R.id.select_lang_list);
        // Single choice mode lets setItemChecked in showLocales mark one row at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A load error is only logged, which leaves the list without items.
        disposables.add(LocaleManager.getInstance().getLocales()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLocales, ErrorLogger.getInstance()::logError));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void showLocales(List<LocaleOption> options) {
        List<String> names = new ArrayList<>();
        for (LocaleOption option : options) {
            names.add(getLocaleName(option));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Row positions match the options because the names were added in the same order.
        for (int i = 0; i < options.size(); i++) {
            if (LocaleManager.getInstance().isCurrentLocale(options.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            LocaleOption option = options.get(position);
            // Tapping the language already in use does nothing, so no needless recreate happens.
            if (!LocaleManager.getInstance().isCurrentLocale(option)) {
                LocaleManager.getInstance().setLocale(option);
                // Rebuilds the screen so its resources and list are loaded again after the change.
                recreate();
            }
        });
    }

    /**
     * A language is named in itself, e.g. "Deutsch"; the device language entry by its role.
     */
    private String getLocaleName(LocaleOption option) {
        if (option.getType() == LocaleOption.LocaleType.SYSTEM) {
            return getString(R.string.activity_select_lang_system);
        }
        // The name comes from the code alone, written in that language. For example, "fr" gives
        // "français", which becomes "Français" after the first letter is upper-cased by that
        // locale's rules. An empty name falls back to the raw code.
        Locale locale = new Locale(option.getCode());
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? option.getCode() : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
