package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * Представление для отображения опций оплаты.
 */
public class PaymentOptionView extends RelativeLayout {
    /* Основное отображаемое представление. */
    private View clickableView;
    private ImageView icon;

    private TextView title;
    private TextView comment;
    private TextView amount;

    /* Отображаемая иконка выбора, CheckBox */
    private ImageView checkIcon;
    private ProgressBar cardProgress;
    private ProgressBar bonusProgress;
    /* Отображаемая иконка удаления. */
    private ImageView removeCardIcon;

    /**
     * Конструктор.
     *
     * @param context Контекст экрана, в который будет добавлена опция.
     */
    public PaymentOptionView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Inflated with this view as parent but not attached, so the root's layout attributes are
     * applied. It is then added as the child in which all views are looked up.
     */
    private void initViews() {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.list_item_payment_options, this, false);
        addView(layout);

        // Clicks are set on this inner view through setClickListener, not on the option view
        // itself.
        clickableView = layout.findViewById(R.id.item_payment_options_view);
        icon = layout.findViewById(R.id.item_payment_options_icon);
        title = layout.findViewById(R.id.item_payment_options_title);
        comment = layout.findViewById(R.id.item_payment_options_comment);
        amount = layout.findViewById(R.id.item_payment_options_amount);
        checkIcon = layout.findViewById(R.id.item_payment_options_check);
        cardProgress = layout.findViewById(R.id.item_payment_options_cards_progress);
        bonusProgress = layout.findViewById(R.id.item_payment_options_bonus_progress);
        removeCardIcon = layout.findViewById(R.id.item_payment_card_remove);
    }

    /**
     * Устанавливает цвет текста количества.
     *
     * @param isActive Если {@code true}, то текст - активный, иначе - неактивный.
     */
    public void setActiveAmount(boolean isActive) {
        // The color stays until the next call. Nothing else in the class resets it.
        if (isActive) {
            amount.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.primary_text_color)
            );
        } else {
            amount.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.secondary_text_color)
            );
        }
    }

    /**
     * Устанавливает цвет текста заголовка.
     *
     * @param isActive Если {@code true}, то текст - активный, иначе - неактивный.
     */
    public void setActiveTitle(boolean isActive) {
        if (isActive) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    /**
     * Устанавливает значение {@code TextView} для количества.
     *
     * @param amount Количество, значение для {@code TextView}.
     */
    public void setAmount(String amount) {
        this.amount.setText(amount);
    }

    /**
     * Устанавливает видимость {@link ProgressBar} для бонусов.
     *
     * @param visible Если {@code true}, индикатор загрузки бонусов будет отображён, иначе - скрыт.
     */
    public void setBonusProgress(boolean visible) {
        // GONE, not INVISIBLE, so the hidden indicator frees its space.
        bonusProgress.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Устанавливает видимость {@link ProgressBar} для карт.
     *
     * @param visible Если {@code true}, индикатор загрузки карт будет отображён, иначе - скрыт.
     */
    public void setCardProgress(boolean visible) {
        // Same as the bonus indicator: hidden as GONE.
        cardProgress.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Устанавливает иконку для {@link ImageView} выбора.
     *
     * @param icon Иконка, значение для {@code ImageView}.
     */
    public void setCheckIcon(Drawable icon) {
        checkIcon.setImageDrawable(icon);
    }

    /**
     * Устанавливает {@link OnClickListener} для основного представления.
     *
     * @param listener {@link OnClickListener} для основного представления
     */
    public void setClickListener(OnClickListener listener) {
        clickableView.setOnClickListener(listener);
    }

    /**
     * Устанавливает коммент и показывает его пользователю.
     *
     * @param comment Текст комментария.
     */
    public void setComment(String comment) {
        // Any call makes the comment visible, even with an empty string. Nothing in this class
        // hides it again.
        this.comment.setText(comment);
        this.comment.setVisibility(VISIBLE);
    }

    /**
     * Устанавливает иконку опции.
     *
     * @param resource Ресурс для иконки.
     */
    public void setIcon(int resource) {
        // Takes a drawable resource id, not a drawable.
        icon.setImageResource(resource);
    }

    /**
     * Устанавливает иконку опции.
     *
     * @param icon Иконка, значение для {@code ImageView}.
     */
    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    /**
     * Устанавливает {@link OnClickListener} для {@link #removeCardIcon}.
     * При нажатии на эту иконку должна удаляться привязанная карта.
     *
     * @param listener {@link OnClickListener} для {@link #removeCardIcon}.
     */
    public void setRemoveCardClickListener(OnClickListener listener) {
        removeCardIcon.setOnClickListener(listener);
    }

    /**
     * Устанавливает иконку для {@link #removeCardIcon}.
     *
     * @param icon иконка удаления привязанной карты.
     */
    public void setRemoveCardIcon(Drawable icon) {
        removeCardIcon.setImageDrawable(icon);
    }

    /**
     * Устанавливает видимость для {@link #removeCardIcon}.
     *
     * @param visible Если {@code true}, будет отображена иконка {@link #removeCardIcon},
     *                иначе - она будет скрыта.
     */
    public void setRemoveCardImageVisibility(boolean visible) {
        // Hidden as GONE, so the icon takes no space.
        if (visible) {
            removeCardIcon.setVisibility(View.VISIBLE);
            return;
        }
        removeCardIcon.setVisibility(View.GONE);
    }

    /**
     * Аналог {@link #setTitle(String)}, установка заголовка через id ресурса.
     *
     * @param title заголовок.
     */
    public void setTitle(int title) {
        // Takes a string resource id. A number meant as text would be looked up as a resource
        // instead.
        this.title.setText(title);
    }

    /**
     * Устанавливает заголовок.
     *
     * @param title заголовок.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }
}
