/*
 * Ties each top bar background to a colour resource id, which getColorRes returns for the view to
 * resolve.
 */
package ru.zenrenix.taxophone.view.view.types;

import ru.zenrenix.taxophone.R;

/**
 * Background colours of the top bar.
 */
public enum TopBarBackground {
    SECONDARY_ACCENT(R.color.top_bar_secondary_accent);

    private final int colorRes;

    TopBarBackground(int colorRes) {
        this.colorRes = colorRes;
    }

    public int getColorRes() {
        return colorRes;
    }
}
