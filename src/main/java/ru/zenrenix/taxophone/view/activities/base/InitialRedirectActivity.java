/*
 * Lets subclasses send the user to InitialActivity and close the current screen whenever
 * OrderManager reports that its state is empty.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class InitialRedirectActivity extends DialogQueueActivity {
    protected void redirectIfStateEmpty() {
        if (OrderManager.getInstance().isStateEmpty()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
