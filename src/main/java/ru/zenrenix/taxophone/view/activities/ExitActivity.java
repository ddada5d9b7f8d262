package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Closes the app: started with FLAG_ACTIVITY_CLEAR_TOP when the user leaves, it finishes every
 * screen of the task together with itself. It shows nothing, so it has no layout.
 */
public class ExitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAffinity();
    }
}
