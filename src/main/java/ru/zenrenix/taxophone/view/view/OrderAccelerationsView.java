/*
 * Shows the acceleration offers for the current order as a one-tab list, with a preliminary cost
 * line under it. The constructor inflates the layout and binds the views. applyViews then loads
 * the cost items for the selected crew group and creates the disposable container, and
 * setupAdapter passes those items to the acceleration catalog shared through OrderManager. Tapping
 * an item makes it the only selected entry and calls refreshCost, which checks access, fetches the
 * current order and then shows the cost on the main thread. Any failure goes to onLoadError. The
 * accept button only notifies the listener, and dispose cancels pending requests.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.constraint.Group;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.AccelerationCatalog;
import ru.zenrenix.taxophone.provider.cost.CostRepository;
import ru.zenrenix.taxophone.provider.cost.models.CostItem;
import ru.zenrenix.taxophone.view.adapters.AccelerationsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Представление для выбора предложить ускорение заказа.
 * Это {@link android.view.ViewGroup} для отображения списка предложений ускорения заказа.
 * По умолчанию используется список с заголовком {@link R.string#acceleration_view_tab_title}
 */
public class OrderAccelerationsView extends BaseView {
    /**
     * Called only from the accept button click. By then the chosen acceleration is already stored
     * in the shared catalog.
     */
    public interface AccelerationCompletedListener {
        /**
         * Обрабатывает событие окончания выбора предложений по ускорению заказа
         */
        void onAccelerationCompleted();
    }

    /**
     * Message of the IOException raised when the access check returns null or false, so that case
     * reaches onLoadError like any other failure.
     */
    private final String errorText = "Ошибка запроса order_update. Код ответа не равен 0";

    /**
     * Список предложений для ускорения заказа
     */
    private List<CostItem> accelerationItems;

    /**
     * Created in applyViews and collects the subscriptions from refreshCost and loadCostDetails.
     * It stays null until applyViews runs, which is why dispose checks it.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    private RecyclerView accelerationsRecycler;
    private TabLayout accelerationsTabs;
    private FooterButtonView accelerateButton;
    // поля, в которых отображаются рассчитанная стоиомость заказа
    private TextView preliminaryCostStatusText;
    private TextView preliminaryCostValueText;

    // отображение загрузки стоимости заказа
    private ProgressBar costLoadProgress;
    private Group preliminaryCostGroup;

    // адаптер для RecyclerView
    private AccelerationsAdapter adapter;

    /**
     * May be null; the button click checks it before calling it.
     */
    private AccelerationCompletedListener accelerationCompletedListener;

    /**
     * Конструктор
     *
     * @param context Контекст экрана, в который будет добавлен {@link OrderAccelerationsView}
     */
    public OrderAccelerationsView(Context context) {
        super(context);
        // Runs after super so that getContext and this view's child list are available for
        // inflation.
        initViews();
    }

    /**
     * Reverses what refreshCost set up: hides the progress and, in cashless mode, shows the cost
     * group again, then logs the error and tells the user.
     */
    private void onLoadError(Throwable error) {
        costLoadProgress.setVisibility(View.INVISIBLE);
        if (OrderManager.getInstance().isCashlessEnabled()) preliminaryCostGroup.setVisibility(View.VISIBLE);
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(
                getContext(),
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void initViews() {
        // With attachToRoot set to true, inflate returns this view itself, so findViewById
        // searches the whole inflated tree.
        accelerationsRecycler = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_accelerations_list, this, true)
                .findViewById(R.id.accelerations_recycler);
        costLoadProgress = findViewById(R.id.cost_load_progress);
        accelerationsTabs = findViewById(R.id.accelerations_tabs);
        accelerateButton = findViewById(R.id.accelerate_button);
        preliminaryCostStatusText = findViewById(R.id.preliminary_cost_final_status);
        preliminaryCostValueText = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostGroup = findViewById(R.id.preliminary_cost_view_group);

        tintProgress();
        // applyViews must run before setupAdapter because it fills accelerationItems for the
        // catalog. It also creates the disposables that refreshCost needs. In cashless mode it
        // calls showCost, which uses the views bound above.
        applyViews();
        setupTabs();
        setupAdapter();
        setupAcceptButton();
    }

    private void setupTabs() {
        TabLayout.Tab tab = accelerationsTabs.newTab();
        tab.setText(R.string.acceleration_view_tab_title);
        accelerationsTabs.addTab(tab);
    }

    private void setupAdapter() {
        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));

        adapter = new AccelerationsAdapter(context);
        // The adapter reports a position, and setAcceleration uses it as an index into the
        // catalog's acceleration list.
        adapter.setOnItemClickListener(this::setAcceleration);

        // данные для адаптера
        AccelerationCatalog catalog = OrderManager.getInstance().getAccelerationCatalog();
        // The catalog is shared through the OrderManager singleton. The adapter shows the
        // catalog's own Acceleration objects, so setAcceleration changes the same objects the list
        // displays.
        catalog.setItems(accelerationItems);
        adapter.setItems(catalog.getAccelerations());

        accelerationsRecycler.setAdapter(adapter);
    }

    private void setupAcceptButton() {
        accelerateButton.setText(R.string.fragment_referral_code_checked_button);
        accelerateButton.setOnClickListener(view -> {
            if (accelerationCompletedListener != null) {
                accelerationCompletedListener.onAccelerationCompleted();
            }
        });
    }

    /**
     * Установить цвет вращающейся стрелки
     */
    private void tintProgress() {
        // SRC_IN keeps the spinner's alpha shape and replaces its colour with white.
        costLoadProgress
                .getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    private void refreshCost() {
        // The progress is shown and, in cashless mode, the cost group is hidden until showCost or
        // onLoadError swaps them back.
        costLoadProgress.setVisibility(View.VISIBLE);
        if (OrderManager.getInstance().isCashlessEnabled()) {
            preliminaryCostGroup.setVisibility(View.INVISIBLE);
        }
        OrderManager.getInstance().getAccelerationCatalog().reset();

        // The access check runs on the io scheduler and doOnSuccess runs on the main thread.
        // There, a null or false result throws, which RxJava passes to onLoadError, and a true
        // result starts loadCostDetails as a separate subscription. The success consumer is empty
        // because all the work happens in doOnSuccess.
        Disposable disposable = OrderManager.getInstance().fetchAccessStatus()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(access -> {
                    if (access == null || !access) {
                        throw new IOException(errorText);
                    } else {
                        loadCostDetails();
                    }
                })
                .subscribe(ignored -> {
                }, this::onLoadError);
        disposables.add(disposable);
    }

    private void loadCostDetails() {
        // The fetched order object is ignored. showCost reads the price from the PaymentManager
        // calculator instead.
        Disposable disposable = OrderManager.getInstance().fetchCurrentOrder()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        taxiOrder -> showCost(),
                        this::onLoadError
                );
        disposables.add(disposable);
    }

    private void showCost() {
        costLoadProgress.setVisibility(View.INVISIBLE);
        if (OrderManager.getInstance().isCashlessEnabled()) {
            preliminaryCostStatusText.setText("");
            preliminaryCostValueText.setText("");

            preliminaryCostGroup.setVisibility(View.VISIBLE);

            OrderManager orderManager = OrderManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();

            // "=" when auto-accept is enabled, "≈" otherwise.
            preliminaryCostStatusText.setText(orderManager.isAutoAcceptEnabled() ? "=" : "≈");

            // The value returned by getCurrencySymbol serves as the format pattern, and the
            // calculator price is its only argument, formatted in the current app locale.
            preliminaryCostValueText.setText(
                    String.format(
                            LocaleManager.getInstance().getCurrentLocale(),
                            paymentManager.getCurrencySymbol(),
                            paymentManager.getCalculator().getPrice()
                    )
            );
        }
    }

    /**
     * Every acceleration is first cleared, so at most one stays selected. An index outside the
     * list makes List.get throw IndexOutOfBoundsException.
     */
    private void setAcceleration(int index) {
        List<AccelerationCatalog.Acceleration> accelerations = OrderManager.getInstance()
                .getAccelerationCatalog()
                .getAccelerations();
        // Сбрасываем все выбранные ускорения заказа
        for (AccelerationCatalog.Acceleration acceleration : accelerations) {
            acceleration.setSelected(false);
        }
        // Выбираем одно
        accelerations.get(index).setSelected(true);
        // Отображаем в списке выбранное ускорение
        adapter.setItems(accelerations);

        // Each new selection starts a fresh access check and cost request.
        refreshCost();
    }

    /**
     * Освобождает ресурсы
     */
    public void dispose() {
        if (disposables != null) {
            // After a CompositeDisposable is disposed, any disposable added to it later is
            // disposed at once. Requests started after this call are therefore cancelled
            // immediately.
            disposables.dispose();
        }
    }

    @Override
    public void applyViews() {
        // Loads the offers for whichever crew group is currently selected. In cashless mode the
        // cost is shown straight away from the calculator without a network call; otherwise both
        // the cost group and the progress are hidden.
        CrewGroup crewGroup = CrewGroupRepository.getInstance().getSelectedGroup();
        // загружаем список предоставляемых ускорений заказа
        accelerationItems = CostRepository.getInstance().getCostItems(crewGroup);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        if (OrderManager.getInstance().isCashlessEnabled()) {
            showCost();
        } else {
            preliminaryCostGroup.setVisibility(View.INVISIBLE);
            costLoadProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Устанавливает слушателя {@link AccelerationCompletedListener}
     *
     * @param listener {@link AccelerationCompletedListener}
     */
    public void setAccelerationCompletedListener(AccelerationCompletedListener listener) {
        // Replaces any earlier listener; passing null turns off the notification.
        accelerationCompletedListener = listener;
    }
}
