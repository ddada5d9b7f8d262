/*
 * Helpers that put views into a container found by id. addToContainer appends a view, moving it to
 * the end if it is already there; showView makes the given view the container's only child.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewContainerActivity extends FragmentReplaceActivity {
    protected void addToContainer(@IdRes int containerResId, @NonNull View view) {
        ViewGroup viewContainer = findViewById(containerResId);

        // Removing first lets a view already in this container be added again at the end. A view
        // whose parent is a different container must be detached beforehand, or addView throws.
        viewContainer.removeView(view);
        viewContainer.addView(view);
        viewContainer.requestLayout();
        viewContainer.invalidate();
    }

    protected void showView(@IdRes int containerResId, @NonNull View view) {
        ViewGroup viewContainer = findViewById(containerResId);

        viewContainer.removeAllViews();
        viewContainer.addView(view);
    }
}
