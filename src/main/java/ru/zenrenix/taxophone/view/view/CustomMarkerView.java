package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Представление для кастомного маркера.
 * Это {@link BaseView} для отображения в качестве основного контнета кастомного маркера,
 * содержит текст и картинку.
 */
public class CustomMarkerView extends BaseView {

    // контейнер, в который добавляются image view маркера
    private ViewGroup container;
    /**
     * Must be set through setRootViewLayoutResource before initLayout. The default 0 is not a
     * valid layout id.
     */
    private int rootLayoutResource;
    private TextView textView;
    private String text;
    private List<ImageView> imageViews = new ArrayList<>();

    /**
     * Конструктор
     *
     * @param context Контекст экрана, в который будет добавлен {@link CustomMarkerView}
     */
    public CustomMarkerView(Context context) {
        super(context);
    }

    /**
     * Kept out of the constructor because the layout id is only known after
     * setRootViewLayoutResource. Call it before applyViews, which skips container and text while
     * they are still null.
     */
    public void initLayout() {
        LayoutInflater.from(getContext()).inflate(rootLayoutResource, this, true);
        container = findViewById(R.id.marker_with_custom_view_container);
        textView = findViewById(R.id.marker_with_custom_view_text_view);
    }

    @Override
    public void applyViews() {
        if (container != null) {
            // Views are appended on every call. An ImageView that already has a parent cannot be
            // added again.
            for (ImageView imageView : imageViews) {
                container.addView(imageView);
            }
        }
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Устанавливает список image views для маркера.
     * В разметке основного представления {@link #initLayout()} добавляется на контейнер
     * представления.
     *
     * @param imageViews список {@link ImageView}
     */
    public void setImageViews(List<ImageView> imageViews) {
        // Kept by reference and read only in applyViews.
        this.imageViews = imageViews;
    }

    /**
     * Устанавливает идентификатор имеющейся разметки для {@link CustomMarkerView}
     *
     * @param resource id ресурса для разметки {@link CustomMarkerView}
     */
    public void setRootViewLayoutResource(int resource) {
        rootLayoutResource = resource;
    }

    /**
     * Устанавливает текст для {@link TextView}
     *
     * @param text Текст, который будет отображаться в маркере
     */
    public void setTextViewString(String text) {
        this.text = text;
    }
}
