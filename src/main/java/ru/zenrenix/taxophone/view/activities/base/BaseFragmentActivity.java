package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;

/**
 * The base of the activity chain. It tracks whether the screen is in the foreground.
 */
@SuppressLint("Registered")
public class BaseFragmentActivity extends AppCompatActivity {
    private boolean active;

    /**
     * True between onResume and onPause.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }
}
