package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Кнопка в нижней части экрана: текст по центру, а во время запроса - индикатор загрузки.
 * Text, size and colour are given as resource ids.
 */
public class FooterButtonView extends BaseView {
    private TextView textView;
    private ProgressBar progressBar;
    private boolean inProgress;

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button_view, this, true);
        textView = findViewById(R.id.footer_button_text);
        progressBar = findViewById(R.id.footer_button_progress);
        setClickable(true);
    }

    public void setText(int stringRes) {
        textView.setText(stringRes);
    }

    public void setTextSize(int dimenRes) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenRes));
    }

    public void setTextColor(int colorRes) {
        textView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * Like setOnClickListener, but clicks are ignored while the button shows its progress.
     */
    public void setClickListener(OnClickListener listener) {
        setOnClickListener(view -> {
            if (!inProgress && listener != null) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Replaces the text by the progress indicator, or brings the text back.
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        textView.setVisibility(inProgress ? INVISIBLE : VISIBLE);
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
    }
}
