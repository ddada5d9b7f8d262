/*
 * Empty base activity that adds nothing to RootActivity and serves as a shared parent for the
 * activities above it.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class CommonBaseActivity extends RootActivity {
}
