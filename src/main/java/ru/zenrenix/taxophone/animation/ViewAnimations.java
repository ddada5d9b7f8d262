/*
 * Static entry point for the app's view animations: it builds PropertyAnimator instances, the
 * ripple and swipe helpers, and forwards bottom-sheet work to BottomSheetAnimator. It also offers
 * measuring helpers (status bar top, screen width, bounded measure) and the AnimatedProperty enum
 * that selects what an animator changes. Most sheet methods here run a 400 ms height animation
 * carrying the caller's listener alongside a parallel 250 ms fade.
 */
package ru.zenrenix.taxophone.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.transition.TransitionManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.view.adapters.SwipeStackAdapter;
import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;
import ru.zenrenix.taxophone.view.view.bottomsheet.BottomSheetState;

public class ViewAnimations {

    /**
     * Получение измерения высоты строки состояния (Статус Бара)
     */
    static int getStatusBarHeight(Activity activity) {
        // The status bar height is taken as the top of the window's visible display frame; it is 0
        // when nothing sits above the window content.
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the metrics stay empty and the width returned is 0.
        if(windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics.widthPixels;
    }

    /**
     * @return высота переданного в параметр вью
     */
    public static int measureHeight(View view) {
        // Measuring with AT_MOST 2000 px in both directions caps the result at 2000. It also
        // overwrites the view's measured size until the next layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        return view.getMeasuredHeight();
    }

    /**
     * @return значение маргина
     */
    public static int getMargin(AnimatedProperty property, View view) {
        // The view's layout params must be MarginLayoutParams; WIDTH, HEIGHT and ALPHA return 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (property) {
            case MARGIN_TOP:
                return params.topMargin;
            case MARGIN_BOTTOM:
                return params.bottomMargin;
            case MARGIN_LEFT:
                return params.leftMargin;
            case MARGIN_RIGHT:
                return params.rightMargin;
            default:
                return 0;
        }
    }

    /**
     * Анимация показа рипл волн (на передаваемом вью)
     */
    public static RippleWaveAnimator createRippleAnimator(ViewGroup viewGroup) {
        return new RippleWaveAnimator(viewGroup);
    }

    /**
     * Анимация переключения элементов (View) горизонтального стека по свайпу
     */
    public static SwipeStackController createSwipeController(HorizontalSwipeStackView stackView, ViewGroup previousView, ViewGroup currentView, ViewGroup nextView) {
        return new SwipeStackController(stackView, previousView, currentView, nextView);
    }

    /**
     * Базовое создание анимации свойства вью
     */
    public static PropertyAnimator createPropertyAnimator(View view, AnimatedProperty animatedProperty, int fromValue, int toValue, int duration) {
        return new PropertyAnimator(view, animatedProperty, fromValue, toValue, duration);
    }

    /**
     * Обработка перетаскивания нижней панели (move, up), возвращает её новое состояние
     */
    public static BottomSheetState handleSheetTouch(final MotionEvent event, final View motionEventViewContainer, final View containerView, final View
            topView, final View middleView, final View bottomView, final Activity activity, BottomSheetState currentState) {
        // Arguments are matched by position, not name. handleDrag receives containerView as
        // mainLayout, topView as bottomView, and bottomView as topView.
        return BottomSheetAnimator.handleDrag(event, motionEventViewContainer, containerView, topView, middleView, bottomView, activity, currentState);
    }

    /**
     * Скрытие списка (alpha 0.0f), замена его элементов и повторный показ (alpha 1.0f)
     */
    public static void replaceItemsWithFade(RecyclerView recyclerView, SwipeStackAdapter adapter, List<CrewInfo> items) {
        // The list fades out over 150 ms. The listener sets the new items, re-attaches the adapter
        // so all rows rebind, and then fades the list back in over 150 ms.
        PropertyAnimator animator = new PropertyAnimator(recyclerView, AnimatedProperty.ALPHA, 1, 0, 150);
        animator.addListener(
                () -> {
                    PropertyAnimator newAnimator = new PropertyAnimator(recyclerView, AnimatedProperty.ALPHA, 0, 1, 150);
                    adapter.setItems(items);
                    recyclerView.setAdapter(adapter);
                    newAnimator.start();
                }
        );
        animator.start();
    }

    /**
     * Анимация отображения нижней выдвигающейся панели (bottomSheetView) на  activity
     */
    public static void showSheet(View containerView, View bottomSheetView, View singleItemView, View horizontalLayout, View mainLayout, View sheetToolBar) {
        // If any view is null, nothing is animated.
        if (containerView == null || bottomSheetView == null || singleItemView == null || horizontalLayout == null || mainLayout == null || sheetToolBar == null) {
            return;
        }
        BottomSheetAnimator.showSheet(containerView, bottomSheetView, singleItemView, horizontalLayout, mainLayout, sheetToolBar);
    }

    /**
     * Анимация скрытия нижней выдвигающейся панели (bottomSheetView) на  activity
     */
    public static void hideSheet(View containerView, View bottomSheetView, View singleItemView, View horizontalLayout, View mainLayout, int height) {
        // If any view is null, nothing is animated; no toolbar is involved here.
        if (containerView == null || bottomSheetView == null || singleItemView == null || horizontalLayout == null || mainLayout == null) {
            return;
        }
        BottomSheetAnimator.hideSheet(containerView, bottomSheetView, singleItemView, horizontalLayout, mainLayout, height);
    }

    /**
     * Анимация изменения состояния нижней выдвигающейся панели (bottomSheet) на activity
     */
    public static void animateSheetState(View topView, View bottomView, View containerView, View middleView, View lineView, View sheetToolBar, View bottomSheetCollapsedView, Activity activity, View bottomSheetTextView, View mainLayout, BottomSheetState state) {
        // Arguments are matched by position. The callee receives lineView as middleView,
        // sheetToolBar as lineView, bottomSheetCollapsedView as sheetToolBar, bottomSheetTextView
        // as bottomSheetCollapsedView, and middleView as bottomSheetTextView.
        BottomSheetAnimator.animateSheetState(topView, bottomView, containerView, lineView, sheetToolBar, bottomSheetCollapsedView, activity, bottomSheetTextView, middleView, mainLayout, state);
    }

    /**
     * Анимация перехода нижней выдвигающейся панели (bottomSheet) к состоянию с одним элементом
     */
    public static void animateSheetToSingleItem(View topView, View bottomView, View containerViews, View bottomSheetHandle, View bottomSheetCollapseView,
                                                View sheetToolBar, View horizontalHint, View bottomSheetCollapsedView, BottomSheetState state) {
        // Arguments are matched by position. The callee receives bottomSheetHandle as middleView,
        // bottomSheetCollapseView as lineView, horizontalHint as bottomSheetCollapsedView, and
        // bottomSheetCollapsedView as bottomSheetTextView.
        BottomSheetAnimator.animateSheetToSingleItem(topView, bottomView, containerViews, bottomSheetHandle, bottomSheetCollapseView, sheetToolBar,
                horizontalHint, bottomSheetCollapsedView, state);
    }

    /**
     * Анимация изменения размера состояния нижней выдвигающейся панели (bottomSheet) на activity
     */
    public static void animateSheetHeights(View topView, View bottomView, View sheetToolBar, View mainLayout, View singleItemView,
                                           View sheetHandleLayout, boolean collapse) {
        // Arguments are matched by position. The callee receives sheetToolBar as containerView,
        // mainLayout as middleView, singleItemView as lineView, sheetHandleLayout as sheetToolBar,
        // and collapse as animateMainSheet.
        BottomSheetAnimator.animateSheetHeights(topView, bottomView, sheetToolBar, mainLayout, singleItemView, sheetHandleLayout, collapse);
    }

    /**
     * Анимация сворачивания нижней выдвигающейся панели (bottomSheet) на activity
     */
    public static void animateSheetCollapseWithListener(View containerView, View bottomSheetView, View singleItemView, View horizontalLayout, View mainLayout,
                                                        PropertyAnimator.AnimationListener listener, boolean expandToMainLayout) {
        // The animation starts from the sheet's last measured height. The target is the container
        // height minus mainLayout's measured height, minus horizontalLayout's height too when
        // expandToMainLayout is set, for example 1600 - 400 - 120 = 1080.
        int fromHeight = bottomSheetView.getMeasuredHeight();
        int toHeight = containerView.getHeight() - measureHeight(mainLayout);
        if (expandToMainLayout) {
            toHeight -= measureHeight(horizontalLayout);
        }
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, fromHeight, toHeight, 400);
        animator.addListener(listener);
        // The single item fades over 250 ms in parallel; only the 400 ms height animator carries
        // the caller's listener.
        PropertyAnimator singleItemAlphaAnimator = new PropertyAnimator(singleItemView, AnimatedProperty.ALPHA, 1, 0, 250);
        singleItemAlphaAnimator.start();
        animator.start();
    }

    /**
     * Анимация расширения нижней выдвигающейся панели (bottomSheet) на  activity
     */
    public static void animateSheetExpandToMargin(View bottomSheetView, View mainLayout, View singleItemView, PropertyAnimator.AnimationListener listener) {
        // The target is mainLayout's freshly measured height, starting from the sheet's last
        // measured height.
        int fromHeight = bottomSheetView.getMeasuredHeight();
        int toHeight = measureHeight(mainLayout);
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, fromHeight, toHeight, 400);
        animator.addListener(listener);
        PropertyAnimator singleItemAlphaAnimator = new PropertyAnimator(singleItemView, AnimatedProperty.ALPHA, 1, 0, 250);
        singleItemAlphaAnimator.start();
        animator.start();
    }

    /**
     * Анимация уменьшения высоты нижней выдвигающейся панели (bottomSheet) до нуля с исчезновением horizontalLayout
     */
    public static void expandSheetFromBottom(View bottomSheetView, View horizontalLayout, PropertyAnimator.AnimationListener listener) {
        // bottomSheetView shrinks from horizontalLayout's measured height to 0 while
        // horizontalLayout fades out.
        int bottomSheetHeight = measureHeight(horizontalLayout);
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, bottomSheetHeight, 0, 400);
        PropertyAnimator alphaAnimator = new PropertyAnimator(horizontalLayout, AnimatedProperty.ALPHA, 1, 0, 250);
        animator.addListener(listener);
        alphaAnimator.start();
        animator.start();
    }

    /**
     * Анимация изменения высоты вью с высоты fromView на высоту toView
     */
    public static void animateSheetSwapHeights(View bottomSheetView, View fromView, View toView, PropertyAnimator.AnimationListener listener) {
        // fromView is re-measured here, but toView's last measured height is used as is, so toView
        // must already have been measured.
        int fromHeight = measureHeight(fromView);
        int toHeight = toView.getMeasuredHeight();
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, fromHeight, toHeight, 400);
        PropertyAnimator alphaAnimator = new PropertyAnimator(fromView, AnimatedProperty.ALPHA, 1, 0, 250);
        animator.addListener(listener);
        alphaAnimator.start();
        animator.start();
    }

    /**
     * Анимация разворачивания нижней выдвигающейся панели (bottomSheet) на activity из нулевой высоты
     */
    public static void animateSheetCollapseToZero(View bottomSheetView, View singleItemView, PropertyAnimator.AnimationListener listener) {
        // The height grows from 0 up to singleItemView's last measured height.
        int fromHeight = singleItemView.getMeasuredHeight();
        int toHeight = 0;
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, toHeight, fromHeight, 400);
        animator.addListener(listener);
        animator.start();
    }

    /**
     * Анимация изменения высоты нижней выдвигающейся панели (bottomSheet) на activity с высоты toView на высоту fromView
     */
    public static void animateSheetHeightChange(View bottomSheetView, View fromView, View toView, PropertyAnimator.AnimationListener listener) {
        // The height goes from toView's measured height to fromView's, and toView fades out.
        int fromHeight = measureHeight(toView);
        int toHeight = measureHeight(fromView);
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, fromHeight, toHeight, 400);
        PropertyAnimator alphaAnimator = new PropertyAnimator(toView, AnimatedProperty.ALPHA, 1, 0, 250);
        animator.addListener(listener);
        alphaAnimator.start();
        animator.start();
    }

    /**
     * Анимация сворачивания нижней выдвигающейся панели (bottomSheet) на  activity (и изменение высоты вью)
     */
    public static void collapseSheetAndFade(View bottomSheetView, View siteLayout, PropertyAnimator.AnimationListener listener) {
        // The sheet animates from its current laid-out height to 0 over 400 ms while siteLayout
        // fades over 250 ms.
        int fromHeight = bottomSheetView.getHeight();
        PropertyAnimator bottomSheetAnimator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, fromHeight, 0, 400);
        PropertyAnimator alphaAnimator = new PropertyAnimator(siteLayout, AnimatedProperty.ALPHA, 1, 0, 250);
        bottomSheetAnimator.start();
        bottomSheetAnimator.addListener(listener);
        alphaAnimator.start();
    }

    /**
     * Анимация разворачивания нижней выдвигающейся панели (bottomSheet) на  activity (и изменение высоты вью с минимальной на нужную)
     */
    public static void animateSheetGrowToMargin(View bottomSheetView, View mainLayout, PropertyAnimator.AnimationListener listener) {
        // The sheet grows from 0 to mainLayout's freshly measured height.
        int toHeight = measureHeight(mainLayout);
        PropertyAnimator animator = new PropertyAnimator(bottomSheetView, AnimatedProperty.HEIGHT, 0, toHeight, 400);
        animator.addListener(listener);
        animator.start();
    }

    /**
     * Установка высоты переданного в параметр {@code containerView} вью
     */
    public static void setViewHeight(ViewGroup layout, View containerView, int height) {
        ViewGroup.LayoutParams params = containerView.getLayoutParams();
        params.height = height;
        // The delayed transition must begin before the params change, so the support transition
        // framework animates the new height within layout.
        TransitionManager.beginDelayedTransition(layout);
        containerView.setLayoutParams(params);
    }

    /**
     * Selects what PropertyAnimator changes; getMargin reads the four margin values and returns 0
     * for the rest.
     */
    public enum AnimatedProperty {
        MARGIN_TOP,
        MARGIN_LEFT,
        MARGIN_RIGHT,
        MARGIN_BOTTOM,
        WIDTH,
        HEIGHT,
        ALPHA
    }
}
