/*
 * Gives subclasses one helper that swaps whatever fragment sits in a container view for a new one.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

@SuppressLint("Registered")
public class FragmentReplaceActivity extends CommonBaseActivity {
    protected void replaceFragment(@IdRes int container, @NonNull Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(container, fragment);
        // commitAllowingStateLoss lets the swap go through even after the activity state has been
        // saved, where commit would throw; such a change can be lost if the activity is later
        // restored.
        transaction.commitAllowingStateLoss();
    }
}
