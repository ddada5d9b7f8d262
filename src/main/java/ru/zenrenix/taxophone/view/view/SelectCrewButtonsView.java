package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;
import ru.zenrenix.taxophone.view.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Представление для отображения набора кнопок.
 */
public class SelectCrewButtonsView extends BaseView {
    /**
     * Callbacks are optional. Every call site checks that a listener is set, so events before
     * setListener are dropped.
     */
    public interface SelectCrewListener {
        /**
         * Вызывается при нажатии на кнопку "Позвонить".
         */
        void onCallClicked();

        /**
         * Вызывается при нажатии на кнопку "Автопоиск".
         */
        void onAutoSearchClicked();

        /**
         * Вызывается после успешной отмены заказа
         */
        void onCancelOrderConfirmed();
    }

    private TextView autoSearchButton;
    private View buttonsShadowView;
    private FooterButtonView callButton;
    private TextView noAvailableCrewsText;
    private TextView cancelOrderButton;
    /**
     * Created with the field, so it exists before any cancel request is made.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private SelectCrewListener listener;

    /**
     * Конструктор.
     *
     * @param context Контекст экрана, в который будет добавлен {@link SelectCrewButtonsView}
     */
    public SelectCrewButtonsView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

        //Кнопка "Позвонить"
        callButton = findViewById(R.id.call_button);
        callButton.setTextSize(R.dimen.primary_text_size);

        autoSearchButton = findViewById(R.id.auto_search_button);
        cancelOrderButton = findViewById(R.id.cancel_order_text_view);
        buttonsShadowView = findViewById(R.id.buttons_shadow_view);
        noAvailableCrewsText = findViewById(R.id.crews_no_available_text);

        //Обработчик событий
        callButton.setClickListener(view -> {
            if (listener != null) {
                listener.onCallClicked();
            }
        });

        autoSearchButton.setOnClickListener(view -> {
            // Reported before the listener check, so the statistic is sent even when no listener
            // is set.
            StatisticsFacade.getInstance().reportOrderDelayed();
            if (listener != null) {
                listener.onAutoSearchClicked();
            }
        });
    }

    /**
     * Shown only when cancelling the order fails.
     */
    private void showCancelOrderDialog() {
        // Создаем диалог с сообщением об ошибке отмены заказа
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setButtonText(getContext().getString(R.string.app_ok));

        // The view's context must be a DialogQueueActivity, otherwise this cast throws.
        DialogQueueActivity activity = (DialogQueueActivity) getContext();
        dialog.show(activity.getSupportFragmentManager(), null, activity);
    }

    private void setCallButtonText() {
        // The null checks cover ids missing from the inflated layout.
        if (callButton != null) {
            callButton.setText(R.string.select_crew_view_call_button);
        }
    }

    private void setAutoSearchText() {
        if (autoSearchButton != null) {
            autoSearchButton.setText(R.string.select_crew_view_auto_search_button);
        }
    }

    private void setCancelOrderText() {
        if (cancelOrderButton != null) {
            cancelOrderButton.setText(R.string.available_crews_status_cancel_order_dialog_positive_button);
        }
    }

    private void setNoCrewsText() {
        if (noAvailableCrewsText != null) {
            noAvailableCrewsText.setText(R.string.available_crews_no_available_crews);
        }
    }

    private void setupCancelOrderClick() {
        // setOnClickListener replaces the previous listener, so repeated applyViews calls do not
        // start several cancel requests per click. Unlike the text setters, this needs
        // cancelOrderButton to be non-null.
        cancelOrderButton.setOnClickListener(v -> {
                    Disposable disposable = OrderManager.getInstance()
                            .cancelOrder()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    () -> {
                                        // Проверяем listener на null
                                        if (listener != null) {
                                            // Reached only after cancelOrder completes without
                                            // error.
                                            listener.onCancelOrderConfirmed();
                                        }
                                    },
                                    error -> {
                                        // The dialog is queued on the hosting activity, and the
                                        // error is logged after that.
                                        showCancelOrderDialog();
                                        ErrorLogger.getInstance().logError(error);
                                    }
                            );

                    // Held in disposables, which onDetachedFromWindow acts on.
                    disposables.add(disposable);
                }
        );
    }

    /**
     * Возвращает тень для кнопок.
     *
     * @return Элемент заднего фона,
     * который создаёт тень перехода между списком и кнопками.
     */
    public View getShadowView() {
        return buttonsShadowView;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null) {
            disposables.clear();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void applyViews() {
        // Texts are set here rather than in initViews, so they are applied again whenever
        // applyViews runs.
        setCallButtonText();
        setAutoSearchText();
        setCancelOrderText();
        setNoCrewsText();

        setupCancelOrderClick();
    }

    /**
     * Устанавливает видимость кнопки "Позвонить".
     *
     * @param visible Если {@code true}, кнопка "Позвонить" будет отображена, иначе - заменена
     *                на невидимую область, размер сохраняется.
     */
    public void setCallButtonVisible(boolean visible) {
        // INVISIBLE keeps the button's space so the layout does not shift. The no-crews text uses
        // GONE instead.
        callButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Устанавливает слушателя событий кнопок.
     *
     * @param listener {@link SelectCrewListener}.
     */
    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }

    /**
     * Устанавливает видимость надписи "Нет доступых экипажей" в {@link SelectCrewButtonsView}.
     *
     * @param visible Если {@code true}, надпись будет отображена, иначе - скрыта.
     */
    public void setNoAvailableCrewTextViewVisible(boolean visible) {
        noAvailableCrewsText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Устанавливает видимость теней для кнопок.
     *
     * @param visible Если {@code true}, тень будет отображена, иначе - заменена невидимой областью,
     *                размер останется, как и при отображении тени.
     */
    public void setShadowViewVisible(boolean visible) {
        // Like the call button, the shadow keeps its space when hidden.
        buttonsShadowView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}
