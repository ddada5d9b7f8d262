/*
 * Turns a GestureDetector's fling into previous/next callbacks. A fling counts only when
 * horizontal travel exceeds vertical travel, exceeds 100 px, and horizontal speed exceeds 100
 * px/s. Rightward flings call onSwipePrevious and leftward ones call onSwipeNext.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Класс реализации прослушки touchEvent (свайпы) и возврат их значений
 */
public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface SwipeListener {
        void onSwipePrevious();
        void onSwipeNext();
    }

    private SwipeListener listener;

    public SwipeGestureListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // GestureDetector delivers later events of a gesture, including onFling, only if onDown
        // returns true.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                           float velocityY) {
        // If either event is null, the fling is ignored and false is returned.
        if(event1 != null && event2 != null) {
            float diffX = event2.getX() - event1.getX();
            float diffY = event2.getY() - event1.getY();
            // Example: dx -180, dy 40, vx -900 passes all three tests and, since dx is negative,
            // calls onSwipeNext.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                if (diffX > 0) {
                    listener.onSwipePrevious();
                } else {
                    listener.onSwipeNext();
                }
                // Returning true marks the fling as consumed; non-matching flings return false.
                return true;
            }
        }
        return false;
    }
}
