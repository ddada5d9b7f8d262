package ru.zenrenix.taxophone.provider.payment.model;

/**
 * Ответ сервера на запрос добавления карты: либо данные для подтверждения ({@link CardData}),
 * либо уже привязанная карта ({@link Card}).
 */
public abstract class CardAddResult {
}
