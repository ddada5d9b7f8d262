package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

/**
 * An empty layer between the dialog and redirect helpers and the screen helpers above it.
 */
@SuppressLint("Registered")
public class RootActivity extends InitialRedirectActivity {
}
