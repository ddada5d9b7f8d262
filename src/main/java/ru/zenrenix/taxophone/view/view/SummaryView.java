/*
 * Shows the amount due before payment and hosts a PaymentOptionsListView built in code for the
 * finish-order screen. This view listens to that list and forwards the pay, back, finish-order and
 * add-card actions to one SummaryListener. Once the view is laid out, PaymentManager supplies the
 * price and the back button's visibility, both on first layout and on each refresh.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.PaymentViewState;

/**
 * Итог перед оплатой: сумма к оплате и выбор способа оплаты. Смена способа, когда сумму можно
 * выбрать заново, возвращает к форме оплаты.
 */
public class SummaryView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener {

    public interface SummaryListener {
        void onPayRequested();
        void onBackToOrder();
        void onAddCardRequested();
    }

    private final TextView priceView;
    private final View backButton;
    private final PaymentOptionsListView paymentList;
    private SummaryListener listener;

    public SummaryView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_summary_view, this, true);
        priceView = findViewById(R.id.summary_price);
        backButton = findViewById(R.id.summary_back_button);
        paymentList = new PaymentOptionsListView(context);
        paymentList.setViewState(PaymentViewState.FINISH_ORDER_SCREEN);
        paymentList.setListener(this);
        ((ViewGroup) findViewById(R.id.summary_payments)).addView(paymentList);
        findViewById(R.id.summary_pay_button).setOnClickListener(v -> listener.onPayRequested());
        backButton.setOnClickListener(v -> listener.onBackToOrder());
    }

    public void setListener(SummaryListener listener) {
        this.listener = listener;
    }

    /**
     * A card was added: the card list is loaded again.
     */
    public void reload() {
        // The list is told first, so the refresh that follows reads the updated options; refresh
        // does nothing before the first layout.
        paymentList.onCardAdded();
        refresh();
    }

    @Override
    protected void onViewReady() {
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        priceView.setText(paymentManager.formatCurrentPrice());
        // The back button is hidden only when the payment form is off and crew search is not
        // allowed.
        backButton.setVisibility(paymentManager.isPaymentForm() || paymentManager.isCrewSearchAllowed()
                ? VISIBLE : GONE);
    }

    @Override
    public void onOptionsUpdated() {
        // A change in the options list redraws the price and back button.
        refresh();
    }

    @Override
    public void onFinishOrderOptionSelected() {
        // Picking the finish-order option acts like the back button.
        listener.onBackToOrder();
    }

    @Override
    public void onAddCardConfirmed() {
        listener.onAddCardRequested();
    }
}
