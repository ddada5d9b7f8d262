/*
 * Keeps three containers bound to the items around currentIndex of a HorizontalSwipeStackView and
 * slides between them. Touch events pass through handleTouchEvent into a GestureDetector whose
 * SwipeGestureListener calls back onSwipeNext or onSwipePrevious. These read the container width
 * lazily, since it is 0 before layout, and animate one container's left margin over 300 ms. The
 * animator listener then rebinds all three containers and puts the moved container back.
 * selectItem and updateVisibleItems jump to an index with no animation.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;

public class SwipeStackController implements SwipeGestureListener.SwipeListener {
    private HorizontalSwipeStackView stackView;

    private int currentIndex;
    /**
     * The width in px is used as the off-screen left margin; it stays 0 until the current
     * container has been laid out.
     */
    private int containerWidth;

    private ViewGroup previousContainer;
    private ViewGroup currentContainer;
    private ViewGroup nextContainer;

    private GestureDetector gestureDetector;

    public SwipeStackController(HorizontalSwipeStackView stackView, ViewGroup previousContainer, ViewGroup currentContainer, ViewGroup nextContainer) {
        gestureDetector = new GestureDetector(stackView.getContext(), new SwipeGestureListener(this));
        this.stackView = stackView;
        this.previousContainer = previousContainer;
        this.currentContainer = currentContainer;
        this.nextContainer = nextContainer;

        // This is 0 if the container is not laid out yet; the swipe handlers and selectItem read
        // it again while it is 0.
        containerWidth = currentContainer.getWidth();
    }

    /**
     * The next container slides from containerWidth to 0 over the current one. Its listener
     * rebinds the containers and pushes the next container back off-screen, so the current
     * container now shows the new item.
     */
    private void showNext() {
        if (currentIndex < stackView.getItems().size() - 1) {
            // The index moves when the slide starts, so a second swipe within the 300 ms starts
            // from the item already selected.
            stackView.selectItem(++currentIndex);
            PropertyAnimator animator = ViewAnimations.createPropertyAnimator(nextContainer, ViewAnimations.AnimatedProperty.MARGIN_LEFT, containerWidth, 0, 300);
            animator.addListener(
                    () -> {
                        stackView.bindItemView(currentIndex, currentContainer);
                        // The neighbour bindings are skipped at either end of the list, leaving
                        // that container with its old content.
                        if (currentIndex > 0) {
                            stackView.bindItemView(currentIndex - 1, previousContainer);
                        }
                        if (currentIndex < stackView.getItems().size() - 1) {
                            stackView.bindItemView(currentIndex + 1, nextContainer);
                        }

                        ((ViewGroup.MarginLayoutParams) nextContainer.getLayoutParams()).leftMargin = containerWidth;
                        nextContainer.requestLayout();
                    }
            );
            animator.start();
        }
    }

    /**
     * This is the reverse of showNext: the current container slides right off-screen to reveal the
     * previous container beneath it. After rebinding, it returns to margin 0 showing the new
     * current item.
     */
    private void showPrevious() {
        if (currentIndex > 0) {
            // As in showNext, the index changes before the slide starts.
            stackView.selectItem(--currentIndex);
            PropertyAnimator animator = ViewAnimations.createPropertyAnimator(currentContainer, ViewAnimations.AnimatedProperty.MARGIN_LEFT, 0, containerWidth, 300);
            animator.addListener(
                    () -> {
                        stackView.bindItemView(currentIndex, currentContainer);
                        if (currentIndex > 0) {
                            stackView.bindItemView(currentIndex - 1, previousContainer);
                        }
                        if (currentIndex < stackView.getItems().size() - 1) {
                            stackView.bindItemView(currentIndex + 1, nextContainer);
                        }

                        ((ViewGroup.MarginLayoutParams) currentContainer.getLayoutParams()).leftMargin = 0;
                        currentContainer.requestLayout();
                    }
            );
            animator.start();
        }
    }

    @Override
    public void onSwipeNext() {
        if (containerWidth == 0) {
            containerWidth = currentContainer.getWidth();
        }

        showNext();
    }

    /**
     * Binds first, then records the width if it is still unknown.
     */
    public void selectItem(final int viewPosition) {
        updateVisibleItems(viewPosition);
        if (containerWidth == 0) {
            containerWidth = currentContainer.getWidth();
        }
    }

    public void handleTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onSwipePrevious() {
        if (containerWidth == 0) {
            containerWidth = currentContainer.getWidth();
        }

        showPrevious();
    }

    public void updateVisibleItems(int viewPosition) {
        // With a null item list nothing happens. Out-of-range positions are ignored and
        // currentIndex keeps its value.
        if (stackView.getItems() != null) {
            if (viewPosition < 0 || viewPosition >= stackView.getItems().size()) {
                return;
            }

            currentIndex = viewPosition;
            // Example: with 5 items at position 4, the previous container gets item 3, the current
            // gets item 4, and the next container is left as it was.
            if (currentIndex != 0)
                stackView.bindItemView(currentIndex - 1, previousContainer);
            if (currentIndex >= 0 && currentIndex < stackView.getItems().size())
                stackView.bindItemView(currentIndex, currentContainer);
            if (currentIndex < stackView.getItems().size() - 1)
                stackView.bindItemView(currentIndex + 1, nextContainer);
        }
    }
}
