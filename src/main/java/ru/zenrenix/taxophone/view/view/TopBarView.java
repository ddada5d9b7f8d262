package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

/**
 * Top bar of the secondary screens: a back button, a close button and a title. The title is shown
 * only while showing the title is on.
 */
public class TopBarView extends BaseView {
    private View backButton;
    private View closeButton;
    private TextView titleView;

    private String title;
    private boolean shouldShowTitle = true;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar_view, this, true);
        backButton = findViewById(R.id.top_bar_back_button);
        closeButton = findViewById(R.id.top_bar_close_button);
        titleView = findViewById(R.id.top_bar_title);
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
        updateTitle();
    }

    /**
     * @param showBack  показывать кнопку «назад»
     * @param showClose показывать кнопку «закрыть»
     */
    public void setButtonsVisibility(boolean showBack, boolean showClose) {
        backButton.setVisibility(showBack ? VISIBLE : INVISIBLE);
        closeButton.setVisibility(showClose ? VISIBLE : GONE);
    }

    public void setBackgroundType(TopBarBackground background) {
        setBackgroundColor(ContextCompat.getColor(getContext(), background.getColorRes()));
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    /**
     * Both buttons report to the same listener.
     */
    public void setClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    public void updateTitle() {
        titleView.setText(title);
        titleView.setVisibility(shouldShowTitle ? VISIBLE : INVISIBLE);
    }
}
