package ru.zenrenix.taxophone.provider.orderstate.model.order;

/**
 * Заказ, предложенный к оформлению, но ещё не отправленный на сервер.
 */
public class OrderCandidate {
}
