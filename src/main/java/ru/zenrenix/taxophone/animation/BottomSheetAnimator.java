/*
 * Drives the bottom sheet's drag gesture and its state changes using PropertyAnimator height and
 * alpha animations. handleDrag resizes the main layout while the finger moves. On release it picks
 * one of three BottomSheetState values from the drag distance and the finger's raw Y. The show,
 * hide and state methods chain fades and height changes through animator listeners, so later steps
 * run inside earlier animators' callbacks. Gesture values live in static fields, so every caller
 * shares them and one drag is assumed at a time.
 */
package ru.zenrenix.taxophone.animation;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.bottomsheet.BottomSheetState;

/**
 * Package-private static helpers; ViewAnimations forwards its bottom-sheet calls to these methods.
 */
class BottomSheetAnimator {
    /**
     * touchStartY, dragDelta and expandedHeight live for one gesture and are cleared on ACTION_UP
     * or ACTION_CANCEL.
     * collapsedHeight persists, and animateSheetToSingleItem overwrites it.
     */
    private static Float touchStartY;
    private static Float dragDelta;

    /**
     * Holds middleView's measured height from the first drag, or bottomView's height (0 when
     * tagged) after animateSheetToSingleItem. The ACTION_UP branch derives both snap thresholds
     * from it.
     */
    private static Integer collapsedHeight;
    private static Integer expandedHeight;

    // Обработка перетаскивания контейнера, возвращает новое состояние панели
    static BottomSheetState handleDrag(MotionEvent event, final View motionEventViewContainer, final View mainLayout,
                                       final View bottomView, View middleView, View topView, Activity activity, BottomSheetState currentState) {
        // Measured lazily once and never cleared at gesture end, so later drags reuse this value
        // until animateSheetToSingleItem replaces it.
        if (collapsedHeight == null) {
            collapsedHeight = ViewAnimations.measureHeight(middleView);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Raw screen Y is used so the delta does not shift while the view under the finger is
            // being resized.
            Float eventY = event.getRawY();
            if (expandedHeight == null) {
                // The layout's height is captured at the first move of a gesture. Each later move
                // subtracts the delta from this fixed base rather than from the current height, so
                // changes do not compound.
                expandedHeight = mainLayout.getHeight();
            }
            if (touchStartY == null) {
                // ACTION_DOWN is not handled, so the first ACTION_MOVE position becomes the
                // anchor.
                touchStartY = eventY;
            }
            dragDelta = eventY - touchStartY;
            // For example, with an anchor at 400, the finger at 550 and a base of 1200, dragDelta
            // is 150 and the height becomes 1050. Dragging upward gives a negative delta and a
            // taller layout.
            int newHeight = BottomSheetAnimator.expandedHeight - dragDelta.intValue();
            mainLayout.getLayoutParams().height = newHeight;
            mainLayout.requestLayout();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The status bar height plus the top margin dimension is the raw Y treated as the
            // fully expanded position.
            int topInset = ViewAnimations.getStatusBarHeight(activity) + Math.round(activity.getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin));
            // This is a raw-Y threshold, not a view height. For example, 1500 - 60 - 200 - 240 =
            // 1000.
            int singleItemHeight = bottomView.getHeight() - motionEventViewContainer.getHeight() - collapsedHeight - topView.getHeight();
            // This local shadows the static field. The collapsed threshold sits the collapsed
            // height below the single-item threshold, for example 1000 + 200 = 1200.
            int collapsedHeight = singleItemHeight + BottomSheetAnimator.collapsedHeight;
            // Drags longer than 150 px count as swipes and are resolved by direction. Shorter
            // drags, or releases with no preceding move (dragDelta null), snap to the nearest
            // anchor.
            if (dragDelta != null && Math.abs(dragDelta) > 150) {
                // Screen Y grows downward, so aboveSingle means the finger ended lower on screen
                // than the threshold. When Y equals the threshold exactly, both flags are false
                // and the state stays as passed in.
                boolean aboveSingle = event.getRawY() > singleItemHeight;
                boolean belowSingle = event.getRawY() < singleItemHeight;

                //swiped up
                if (dragDelta < 0) {
                    // An upward swipe ending higher on screen than the threshold expands fully;
                    // one ending lower settles on the single item.
                    if (belowSingle) {
                        currentState = BottomSheetState.FULLY_EXPANDED_STATE;
                    } else if (aboveSingle) {
                        currentState = BottomSheetState.SINGLE_ITEM_STATE;
                    }
                }
                //swiped down
                else {
                    // A downward swipe ending higher on screen than the threshold settles on the
                    // single item; one ending lower collapses.
                    if (belowSingle) {
                        currentState = BottomSheetState.SINGLE_ITEM_STATE;
                    } else if (aboveSingle) {
                        currentState = BottomSheetState.FULLY_COLLAPSED_VIEW_STATE;
                    }
                }
            } else {
                // Example: rawY 1100, topInset 100, single threshold 1000, collapsed threshold
                // 1200 give distances 1000, 100 and 100. Neither strict comparison holds, so the
                // sheet collapses; ties always fall to the lower state.
                float distanceFromFullyExpanded = Math.abs(event.getRawY() - topInset);
                float distanceFromSingleState = Math.abs(event.getRawY() - singleItemHeight);
                float distanceFromCollapsed = Math.abs(event.getRawY() - collapsedHeight);

                if (distanceFromFullyExpanded < distanceFromSingleState) {
                    currentState = BottomSheetState.FULLY_EXPANDED_STATE;
                } else if (distanceFromSingleState < distanceFromCollapsed) {
                    currentState = BottomSheetState.SINGLE_ITEM_STATE;
                } else {
                    currentState = BottomSheetState.FULLY_COLLAPSED_VIEW_STATE;
                }
            }

            // Only the per-gesture fields are reset so the next drag re-anchors; collapsedHeight
            // survives.
            touchStartY = null;
            dragDelta = null;
            expandedHeight = null;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture clears the same fields but leaves currentState unchanged.
            touchStartY = null;
            dragDelta = null;
            expandedHeight = null;
        }
        // For moves, cancels and any other action, the state passed in is returned unchanged.
        return currentState;
    }

    // Анимация показа нижней панели (BottomSheetView)
    static void showSheet(View containerView, View bottomSheetView, View singleItemView,
                          View horizontalLayout, View mainLayout, View sheetToolBar) {
        // The single item fades out only when it is fully opaque. Its listener hides it and
        // restores alpha to 1 so it is opaque when shown again.
        if (singleItemView != null && singleItemView.getAlpha() == 1f) {
            PropertyAnimator singleItemAlphaAnimator = new PropertyAnimator(singleItemView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            singleItemAlphaAnimator.addListener(
                    () -> {
                        singleItemView.setVisibility(View.GONE);
                        singleItemView.setAlpha(1f);
                    }
            );
            singleItemAlphaAnimator.start();
        }
        // The target height is the container height minus the top margin dimension, read through
        // the application instance's resources.
        int sheetHeight = containerView.getHeight() - Math.round(TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin));
        PropertyAnimator bottomSheetHeightAnimator = new PropertyAnimator(bottomSheetView, ViewAnimations.AnimatedProperty.HEIGHT, bottomSheetView.getHeight(), sheetHeight, 150);
        bottomSheetHeightAnimator.addListener(
                () -> {
                    // Alphas are zeroed before the children are swapped, so new content appears
                    // through the fades below instead of popping in. This also makes each alpha ==
                    // 0 check that follows true.
                    horizontalLayout.setAlpha(0f);
                    mainLayout.setAlpha(0f);
                    sheetToolBar.setAlpha(0f);
                    sheetToolBar.setVisibility(View.VISIBLE);
                    ((ViewGroup) bottomSheetView).removeAllViews();
                    ((ViewGroup) bottomSheetView).addView(horizontalLayout);
                    if (singleItemView != null) {
                        singleItemView.setVisibility(View.VISIBLE);
                    }
                    if (mainLayout.getAlpha() == 0f) {
                        PropertyAnimator mainLayoutAlphaAnimator = new PropertyAnimator(mainLayout, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
                        mainLayoutAlphaAnimator.start();
                    }
                    if (horizontalLayout.getAlpha() == 0f) {
                        // The horizontal layout fades in over 250 ms, slower than the 150 ms used
                        // for the main layout and toolbar.
                        PropertyAnimator horizontalLayoutAlphaAnimator = new PropertyAnimator(horizontalLayout, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
                        horizontalLayoutAlphaAnimator.start();
                    }
                    if (sheetToolBar.getAlpha() == 0f) {
                        PropertyAnimator toolBarAlphaAnimator = new PropertyAnimator(sheetToolBar, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
                        toolBarAlphaAnimator.addListener(() -> sheetToolBar.setVisibility(View.VISIBLE));
                        toolBarAlphaAnimator.start();
                    }
                }
        );
        bottomSheetHeightAnimator.start();
    }

    // Анимация скрытия нижней панели (BottomSheetView)
    static void hideSheet(View containerView, View bottomSheetView, View singleItemView, View horizontalLayout, View mainLayout, int sheetHeight) {
        // mainLayout is hidden at once and reset to opaque so it is fully visible the next time it
        // is shown.
        mainLayout.setVisibility(View.GONE);
        mainLayout.setAlpha(1f);
        if (horizontalLayout.getAlpha() == 1f) {
            PropertyAnimator expandedTextAlphaAnimator = new PropertyAnimator(horizontalLayout, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            expandedTextAlphaAnimator.start();
        }

        // The whole chain runs only when bottomSheetView is fully opaque; otherwise only the
        // horizontal fade above happens. The chain goes: singleItemView fades out over 250 ms,
        // containerView's height animates to sheetHeight over 150 ms, the container's children are
        // replaced by singleItemView, singleItemView fades in over 250 ms, and finally the
        // container's layout params are reset.
        if (bottomSheetView.getAlpha() == 1f) {
            PropertyAnimator targetsListAlphaAnimator = new PropertyAnimator(singleItemView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);
            targetsListAlphaAnimator.addListener(
                    () -> {
                        bottomSheetView.setVisibility(View.VISIBLE);
                        bottomSheetView.setAlpha(1f);
                        PropertyAnimator mainLayoutHeightAnimator = new PropertyAnimator(containerView, ViewAnimations.AnimatedProperty.HEIGHT, containerView.getHeight(), sheetHeight, 150);
                        mainLayoutHeightAnimator.addListener(
                                () -> {
                                    ((ViewGroup) containerView).removeAllViews();
                                    ((ViewGroup) containerView).addView(singleItemView);
                                    bottomSheetView.setVisibility(View.VISIBLE);
                                    PropertyAnimator singleItemViewAnimator = new PropertyAnimator(singleItemView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
                                    singleItemViewAnimator.addListener(
                                            () -> {
                                                // The cast requires containerView's parent to be a
                                                // RelativeLayout; any other params type throws
                                                // ClassCastException.
                                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
                                                // WRAP_CONTENT replaces the animated height, so from
                                                // here the container sizes itself to singleItemView
                                                // at the bottom of its parent.
                                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                containerView.setLayoutParams(params);
                                                containerView.requestLayout();
                                            }
                                    );
                                    singleItemViewAnimator.start();
                                }
                        );
                        mainLayoutHeightAnimator.start();
                    }
            );
            targetsListAlphaAnimator.start();
        }
    }

    // Анимация состояния нижней панели (BottomSheetView)
    static void animateSheetState(View topView, View bottomView, View containerView, View middleView, View lineView,
                                  View sheetToolBar, Activity activity, View bottomSheetCollapsedView,
                                  View bottomSheetTextView, View mainLayout, BottomSheetState state) {
        // Despite its name, this value is bottomView's target height: container height minus
        // topView height minus the top margin, for example 1800 - 300 - 50 = 1450.
        int topInset = containerView.getHeight() - topView.getHeight() - Math.round(activity.getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin));
        PropertyAnimator sheetViewHeightAnimator = new PropertyAnimator(bottomView, ViewAnimations.AnimatedProperty.HEIGHT, bottomView.getHeight(), topInset, 250);
        sheetViewHeightAnimator.start();

        // The text is swapped for the collapsed view only if the collapsed view is not yet visible
        // and the target state is not fully expanded. The text fades out over 250 ms, then the
        // collapsed view fades in from 0 over 450 ms.
        if (bottomSheetCollapsedView.getVisibility() != View.VISIBLE && !BottomSheetState.FULLY_EXPANDED_STATE.equals(state)) {
            PropertyAnimator horizontalAlphaAnimator = new PropertyAnimator(bottomSheetTextView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);
            horizontalAlphaAnimator.addListener(
                    () -> {
                        bottomSheetTextView.setVisibility(View.GONE);
                        bottomSheetCollapsedView.setAlpha(0f);
                        bottomSheetCollapsedView.setVisibility(View.VISIBLE);
                        PropertyAnimator bottomSheetCollapsedViewAlphaAnimator = new PropertyAnimator(bottomSheetCollapsedView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 450);
                        bottomSheetCollapsedViewAlphaAnimator.start();
                    }
            );
            horizontalAlphaAnimator.start();
        }

        // middleView is made visible first. If it is effectively closed (under 10 px high), it
        // grows from 0 to its measured height, and its fade-in is created up front but started
        // only from the height animator's listener.
        middleView.setVisibility(View.VISIBLE);
        if (middleView.getHeight() < 10) {
            PropertyAnimator lineAlphaAnimator = new PropertyAnimator(middleView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
            PropertyAnimator expandedHeightAnimator = new PropertyAnimator(middleView, ViewAnimations.AnimatedProperty.HEIGHT, 0, ViewAnimations.measureHeight(middleView), 250);
            expandedHeightAnimator.addListener(
                    () -> {
                        if (middleView.getAlpha() != 1f) {
                            lineAlphaAnimator.start();
                        }
                    }
            );

            expandedHeightAnimator.start();
        }

        // Each remaining fade-in runs only for a view that is not already opaque, so repeated
        // calls do not flash views from 0.
        if (sheetToolBar.getAlpha() != 1.f) {
            PropertyAnimator footerTextAlphaAnimator = new PropertyAnimator(sheetToolBar, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
            footerTextAlphaAnimator.start();
        }

        if (lineView.getAlpha() != 1f) {
            PropertyAnimator headerSectionAlphaAnimator = new PropertyAnimator(lineView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
            headerSectionAlphaAnimator.start();
        }

        if (mainLayout.getAlpha() != 1f) {
            PropertyAnimator footerViewsAlphaAnimator = new PropertyAnimator(mainLayout, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
            footerViewsAlphaAnimator.start();
        }
    }

    // Анимация перехода нижней панели (BottomSheetView) к состоянию с одним элементом
    static void animateSheetToSingleItem(View topView, View bottomView, View containerView, View middleView,
                                         View lineView, View sheetToolBar,
                                         View bottomSheetCollapsedView, View bottomSheetTextView,
                                         BottomSheetState state) {
        int bottomMargin;
        // The tag string marks bottomView's height as zero. Either branch overwrites the static
        // collapsedHeight that handleDrag uses for its thresholds.
        if (bottomView.getTag() != null && bottomView.getTag().equals("ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG")) {
            collapsedHeight = 0;
        } else {
            collapsedHeight = ViewAnimations.measureHeight(bottomView);
        }
        // topView's target height is collapsedHeight plus the smallest margin, plus the
        // extra-extra-large margin when lineView is visible. For example, 200 + 8 + 32 = 240.
        bottomMargin = (int) (collapsedHeight + bottomView.getContext().getResources().getDimension(R.dimen.smallest_margin));
        if (lineView.getVisibility() == View.VISIBLE) {
            bottomMargin = (int) (bottomMargin + bottomView.getContext().getResources().getDimension(R.dimen.extra_extra_large_margin));
        }
        PropertyAnimator bottomSheetViewHeightAnimator = new PropertyAnimator(topView, ViewAnimations.AnimatedProperty.HEIGHT, topView.getHeight(), bottomMargin, 250);
        bottomSheetViewHeightAnimator.start();

        // This is skipped only when already in SINGLE_ITEM_STATE with the collapsed view
        // transparent. Otherwise the collapsed view fades out over 250 ms and is hidden, then
        // bottomView fades in from 0 over 450 ms.
        if (!BottomSheetState.SINGLE_ITEM_STATE.equals(state) || bottomSheetCollapsedView.getAlpha() != 0f) {
            PropertyAnimator bottomSheetTextViewAnimator = new PropertyAnimator(bottomSheetCollapsedView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);
            bottomSheetTextViewAnimator.addListener(
                    () -> {
                        bottomSheetCollapsedView.setVisibility(View.GONE);
                        bottomView.setAlpha(0f);
                        bottomView.setVisibility(View.VISIBLE);
                        PropertyAnimator singleItemTargetViewAnimator = new PropertyAnimator(bottomView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 450);
                        singleItemTargetViewAnimator.start();
                    }
            );
            bottomSheetTextViewAnimator.start();
        }

        // The container shrinks to 0 over 250 ms, or is hidden directly when it already has zero
        // height.
        if (containerView.getHeight() != 0) {
            PropertyAnimator containerHeightAnimator = new PropertyAnimator(containerView, ViewAnimations.AnimatedProperty.HEIGHT, containerView.getHeight(), 0, 250);
            containerHeightAnimator.start();
        } else {
            containerView.setVisibility(View.GONE);
        }
        // The fade-outs are guarded so views already transparent are not restarted from alpha 1.
        if (containerView.getAlpha() != 0f) {
            PropertyAnimator containerAlphaAnimator = new PropertyAnimator(containerView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            containerAlphaAnimator.start();
        }
        if (sheetToolBar.getAlpha() != 0f) {
            PropertyAnimator toolBarAlphaAnimator = new PropertyAnimator(sheetToolBar, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            toolBarAlphaAnimator.start();
        }
        if (middleView.getAlpha() != 0f) {
            PropertyAnimator middleViewAlphaAnimator = new PropertyAnimator(middleView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            middleViewAlphaAnimator.start();
        }

        if (bottomSheetTextView.getAlpha() != 0f) {
            PropertyAnimator bottomSheetTextAlphaAnimator = new PropertyAnimator(bottomSheetTextView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            bottomSheetTextAlphaAnimator.start();
        }
    }

    // Анимация размера нижней панели (BottomSheetView)
    static void animateSheetHeights(View topView, View bottomView, View containerView, View middleView,
                                    View lineView, View sheetToolBar, boolean animateMainSheet) {
        // topView shrinks to lineView's current laid-out height.
        int bottomMargin = lineView.getHeight();
        PropertyAnimator bottomSheetViewHeightAnimator = new PropertyAnimator(topView, ViewAnimations.AnimatedProperty.HEIGHT, topView.getHeight(), bottomMargin, 250);
        bottomSheetViewHeightAnimator.start();

        // bottomView is animated to zero height only when it is not already zero.
        if (bottomView.getHeight() != 0) {
            PropertyAnimator bottomViewHeightAnimator = new PropertyAnimator(bottomView, ViewAnimations.AnimatedProperty.HEIGHT, bottomView.getHeight(), 0, 250);
            bottomViewHeightAnimator.start();
        }
        if (bottomView.getAlpha() != 0f) {
            PropertyAnimator bottomViewAlphaAnimator = new PropertyAnimator(bottomView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            bottomViewAlphaAnimator.start();
        }
        if (middleView.getAlpha() != 0f) {
            PropertyAnimator middleViewAlphaAnimator = new PropertyAnimator(middleView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            middleViewAlphaAnimator.start();
        }
        if (containerView.getAlpha() != 0f) {
            PropertyAnimator containerAlphaAnimator = new PropertyAnimator(containerView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            containerAlphaAnimator.start();
        }

        // The toolbar fades only when animateMainSheet is true; every other fade here is
        // unconditional apart from its alpha guard.
        if (animateMainSheet && sheetToolBar.getAlpha() != 0f) {
            PropertyAnimator singleItemHeaderViewsAlphaAnimator = new PropertyAnimator(sheetToolBar, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            singleItemHeaderViewsAlphaAnimator.start();
        }
    }
}
