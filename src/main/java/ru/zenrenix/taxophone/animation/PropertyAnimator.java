/*
 * Animates one view property between two integers over a fixed duration, driven by an Android
 * ValueAnimator. Each frame, apply writes the current value to the view's alpha, or rounds it into
 * a width, height or margin of the layout params and sets them again. start marks the animator as
 * running, and stop plays it backwards only after a start. End listeners are called whenever the
 * underlying animator ends, including after a reverse.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Анимация одного свойства вью (отступ, ширина, высота или прозрачность) от одного значения к
 * другому за заданное время в миллисекундах
 */
public class PropertyAnimator {
    private final View view;
    private final ViewAnimations.AnimatedProperty property;
    private final ValueAnimator animator;
    private final List<AnimationListener> listeners = new ArrayList<>();
    private boolean started;

    public PropertyAnimator(View view, ViewAnimations.AnimatedProperty property, int fromValue, int toValue, int duration) {
        this.view = view;
        this.property = property;
        // The integers are widened to floats, so frames carry fractional values; rounding to
        // pixels happens in apply, while alpha uses the fraction directly.
        animator = ValueAnimator.ofFloat(fromValue, toValue);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> apply((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Iterates over a copy, so a listener may add another listener during the callback
                // without breaking the loop.
                for (AnimationListener listener : new ArrayList<>(listeners)) {
                    listener.onAnimationEnd();
                }
            }
        });
    }

    /**
     * Слушатель окончания анимации
     */
    public void addListener(AnimationListener listener) {
        // Null listeners are dropped here, so the end loop needs no null check.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
        animator.start();
    }

    /**
     * Возврат свойства к начальному значению (анимацией от текущего значения)
     */
    public void stop() {
        // Without a prior start there is nothing to return from, and clearing the flag makes a
        // second stop do nothing.
        if (started) {
            started = false;
            // reverse runs from the current position back toward fromValue; stopped at 60 of a 0
            // to 100 run, the property goes from 60 down to 0.
            animator.reverse();
        }
    }

    private void apply(float value) {
        if (property == ViewAnimations.AnimatedProperty.ALPHA) {
            view.setAlpha(value);
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params is left unchanged for size and margin frames; only alpha
        // works without them.
        if (params == null) {
            return;
        }
        // Pixel sizes are whole numbers: 12.5 becomes 13 and 12.4 becomes 12.
        int size = Math.round(value);
        switch (property) {
            case WIDTH:
                params.width = size;
                break;
            case HEIGHT:
                params.height = size;
                break;
            default:
                // Margin properties need MarginLayoutParams, like ViewAnimations.getMargin.
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                if (property == ViewAnimations.AnimatedProperty.MARGIN_TOP) margins.topMargin = size;
                if (property == ViewAnimations.AnimatedProperty.MARGIN_BOTTOM) margins.bottomMargin = size;
                if (property == ViewAnimations.AnimatedProperty.MARGIN_LEFT) margins.leftMargin = size;
                if (property == ViewAnimations.AnimatedProperty.MARGIN_RIGHT) margins.rightMargin = size;
                break;
        }
        // Setting the params again makes the view request a new layout; changing the fields alone
        // would not show on screen.
        view.setLayoutParams(params);
    }

    /**
     * Вызывается, когда анимация закончилась
     */
    public interface AnimationListener {
        void onAnimationEnd();
    }
}
