package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * The base of the app's compound views. A view becomes ready after its first layout; onViewReady
 * runs then, once, and refresh redraws only a ready view.
 */
public abstract class BaseView extends FrameLayout {
    private boolean ready;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!ready) {
            ready = true;
            onViewReady();
        }
    }

    /**
     * Called once, when the view is attached and laid out for the first time.
     */
    protected void onViewReady() {
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Binds texts and listeners; owners may call it again.
     */
    public void applyViews() {
    }

    public void refresh() {
        if (isReady()) {
            onRefresh();
        }
    }

    protected void onRefresh() {
    }

    /**
     * True while the view is attached and shown.
     */
    public boolean isActive() {
        return isAttachedToWindow() && isShown();
    }

    /**
     * Called when the view became visible.
     */
    protected void onShown() {
        refresh();
    }

    protected void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
