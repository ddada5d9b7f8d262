/*
 * Shows the receipt of a paid ride. On first layout and on each later refresh it reads the price
 * with extras and the discount from the PaymentManager singleton. The done button reports to the
 * listener, so setListener has to be called before the button can be pressed.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Чек оплаченной поездки: итоговая сумма с доплатами и скидка.
 */
public class ReceiptView extends BaseView {

    public interface ReceiptListener {
        void onOrderFinished();
    }

    private final TextView priceView;
    private final TextView discountView;
    private ReceiptListener listener;

    public ReceiptView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_receipt_view, this, true);
        priceView = findViewById(R.id.receipt_price);
        discountView = findViewById(R.id.receipt_discount);
        // The lambda reads the field at click time, so a listener set after construction still
        // gets the call.
        findViewById(R.id.receipt_done_button).setOnClickListener(v -> listener.onOrderFinished());
    }

    public void setListener(ReceiptListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onViewReady() {
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        priceView.setText(PaymentManager.getInstance().formatPriceWithExtra());
        showDiscount(discountView);
    }

    /**
     * Shows the discount of the order being paid; without one the view is hidden.
     */
    static void showDiscount(TextView discountView) {
        double discount = PaymentManager.getInstance().getCalculator().getDiscount();
        // The text is filled even when it ends up hidden.
        discountView.setText(discountView.getContext().getString(R.string.finish_order_discount, discount));
        // A discount of 0 or below hides the line. For example, 0 gives GONE and 50 gives VISIBLE.
        discountView.setVisibility(discount > 0 ? VISIBLE : GONE);
    }
}
