/*
 * Shows the order's duration, distance and cost in three text fields, reading OrderManager and
 * PaymentManager again on each onRefresh. The cost text depends on amountType, set through
 * setCurrentType. It also depends on whether the payment calculator has a calculated result and
 * whether hold is enabled.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderStatisticsView extends BaseView {
    private TextView timeView;
    private TextView costView;
    private TextView distanceView;
    /**
     * Only the value "completion" changes the cost text. Any other value, including this default,
     * takes the current-price path.
     */
    private String amountType = "payment";

    public OrderStatisticsView(Context context) {
        super(context);

        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        timeView = view.findViewById(R.id.order_statistics_time);
        costView = view.findViewById(R.id.order_statistics_cost);
        distanceView = view.findViewById(R.id.order_statistics_distance);
    }

    /**
     * Example: when amountType is "payment", the calculator is not calculated and hold is enabled,
     * the result is formatPriceWithExtra. When amountType is "completion" and the calculator is
     * calculated, the result is formatCalcPrice.
     */
    private String getCostAmountValue() {
        if (amountType.equals("completion")) {
            return PaymentManager.getInstance().getCalculator().isCalculated()
                    ? PaymentManager.getInstance().formatCalcPrice()
                    : getNonHoldCostAmountValue();
        }

        return PaymentManager.getInstance().getCalculator().isCalculated()
                ? PaymentManager.getInstance().formatCurrentPrice()
                : getNonHoldCostAmountValue();
    }

    /**
     * Used when the calculator has no calculated result. The price with extra is shown only when
     * hold is enabled.
     */
    private String getNonHoldCostAmountValue() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.getCalculator().isHoldEnabled()
                ? paymentManager.formatPriceWithExtra()
                : PaymentManager.getInstance().formatCurrentPrice();
    }

    @Override
    protected void onRefresh() {
        timeView.setText(OrderManager.getInstance().getDurationText());
        distanceView.setText(OrderManager.getInstance().getDistanceText());
        costView.setText(getCostAmountValue());
    }

    /**
     * Takes effect at the next onRefresh, not immediately. A null value makes getCostAmountValue
     * throw on equals.
     */
    public void setCurrentType(String amountType) {
        this.amountType = amountType;
    }
}
