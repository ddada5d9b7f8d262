package ru.zenrenix.taxophone.provider.payment.data;

import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;

/**
 * Этап оплаты текущего заказа по последнему расчёту сервера ({@link OrderPayment#getStage()}).
 */
public class PaymentStage {

    private static boolean isStage(String stage) {
        return stage.equals(OrderPayment.getInstance().getStage());
    }

    /** Заказ оплачен, можно заказывать снова. */
    public static boolean isPaid() {
        return isStage("paid");
    }

    /** Клиент выбирает сумму и способ оплаты. */
    public static boolean isForm() {
        return isStage("form");
    }

    /** Стоимость рассчитана, заказ можно оплатить. */
    public static boolean isCalculated() {
        return isStage("calculated");
    }

    /** Оплата выполняется. */
    public static boolean isProcessing() {
        return isStage("processing");
    }

    /** Оплата ждёт подтверждения. */
    public static boolean isPending() {
        return isStage("pending");
    }
}
