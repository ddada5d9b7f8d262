package ru.zenrenix.taxophone.provider.payment.data.local;

import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Хранит платёж картой, начатый по заказу, до его оплаты или ошибки.
 */
public class PaymentPreferences {

    private static final String KEY_PAYMENT = "crew2_payment_of_order_";

    /**
     * Платёж заказа orderId; пустая строка, если его нет.
     */
    public static String getPaymentId(long orderId) {
        return Preferences.getString(KEY_PAYMENT + orderId);
    }

    public static void removePaymentId(long orderId) {
        Preferences.remove(KEY_PAYMENT + orderId);
    }

    /**
     * Запоминает платёж для текущего заказа. Без заказа ничего не сохраняется.
     */
    public static void savePaymentId(String paymentId) {
        CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Preferences.putString(KEY_PAYMENT + order.getId(), paymentId);
        }
    }
}
