/*
 * Shows the calculated price and the discount taken from PaymentManager, reads a tip amount, and
 * on the pay button hands the split amounts to an OrderFormListener. onViewReady and onRefresh
 * redraw from PaymentManager's current state and then tell the listener that progress can be
 * hidden. submit calls the listener without a check, so setListener has to come before the first
 * tap on the pay button.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Форма оплаты поездки: рассчитанная стоимость, скидка и чаевые. Без чаевых сумма оплачивается
 * как есть (onAmountSelected), с чаевыми уходит на перераспределение (onAmountChanged).
 */
public class OrderFormView extends BaseView {

    public interface OrderFormListener {
        void onAmountSelected(double cash, double card, double discount, double tips);
        void onAmountChanged(double cash, double card, double discount, double tips);
        void onProgressHidden();
    }

    private final TextView priceView;
    private final TextView discountView;
    private final EditText tipsInput;
    private OrderFormListener listener;

    public OrderFormView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_order_form_view, this, true);
        priceView = findViewById(R.id.order_form_price);
        discountView = findViewById(R.id.order_form_discount);
        tipsInput = findViewById(R.id.order_form_tips);
        findViewById(R.id.order_form_pay_button).setOnClickListener(v -> submit());
    }

    public void setListener(OrderFormListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onViewReady() {
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        priceView.setText(PaymentManager.getInstance().formatCalcPrice());
        ReceiptView.showDiscount(discountView);
        // This runs on every redraw, so the listener hears after each refresh that the form shows
        // current figures.
        if (listener != null) listener.onProgressHidden();
    }

    /**
     * A card order pays the cost by card, any other order in cash; the tips go apart.
     */
    private void submit() {
        // A comma decimal separator is accepted: " 50,5 " becomes "50.5", which parses to 50.5.
        String tipsText = tipsInput.getText().toString().trim().replace(',', '.');
        double tips;
        try {
            // Empty input means no tip. Text that does not parse puts an error on the field, and
            // nothing is sent.
            tips = TextUtils.isEmpty(tipsText) ? 0 : Double.parseDouble(tipsText);
        } catch (NumberFormatException e) {
            tipsInput.setError(getContext().getString(R.string.finish_order_tips_error));
            return;
        }
        OrderPayment orderInfo = PaymentManager.getInstance().getCalculator();
        double sum = PaymentManager.getInstance().getCalculatedPrice();
        // The whole price goes to one side: a price of 300 on a card order gives cash 0 and card
        // 300.
        double cash = orderInfo.isCardPayment() ? 0 : sum;
        double card = orderInfo.isCardPayment() ? sum : 0;
        // Only an exact zero takes onAmountSelected, so "0" and "0.0" both count as no tip; a
        // negative tip still goes to onAmountChanged.
        if (tips == 0) {
            listener.onAmountSelected(cash, card, orderInfo.getDiscount(), 0);
        } else {
            listener.onAmountChanged(cash, card, orderInfo.getDiscount(), tips);
        }
    }
}
