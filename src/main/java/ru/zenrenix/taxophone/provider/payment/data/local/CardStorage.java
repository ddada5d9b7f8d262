/*
 * Keeps the client's saved cards as a lazily loaded in-memory list, mirrored to Preferences as one
 * Gson JSON string. Every public method is synchronized on the class. Reads go through cards(),
 * which loads the list on first use, and each change rewrites the whole list through store().
 */
package ru.zenrenix.taxophone.provider.payment.data.local;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * Сохранённые банковские карты клиента (копия списка с сервера), хранятся между запусками.
 */
public class CardStorage {

    private static final String KEY_CARDS = "crew2_cards";

    private static final Gson gson = new Gson();

    /**
     * Null until the first read. After that it is the single cached list that every method works
     * on.
     */
    private static List<Card> cards;

    private static List<Card> cards() {
        if (cards == null) {
            String saved = Preferences.getString(KEY_CARDS);
            // An empty saved string means nothing was stored, so an empty list is started instead
            // of parsing.
            cards = saved.isEmpty() ? new ArrayList<>()
                    : gson.fromJson(saved, new TypeToken<List<Card>>() {}.getType());
        }
        return cards;
    }

    private static void store() {
        Preferences.putString(KEY_CARDS, gson.toJson(cards));
    }

    public static synchronized void clear() {
        // Set to an empty list rather than null, so the next read does not reload from the removed
        // key.
        cards = new ArrayList<>();
        Preferences.remove(KEY_CARDS);
    }

    public static synchronized Card getCard(String id) {
        for (Card card : cards()) {
            if (card.getId().equals(id)) {
                return card;
            }
        }
        return null;
    }

    /** Добавляет карту или заменяет сохранённую с тем же id. */
    public static synchronized void saveCard(Card card) {
        // getCard also loads the cache, so cards is non-null below. Removing the old entry means a
        // card with the same id is replaced, not added twice.
        Card old = getCard(card.getId());
        if (old != null) {
            cards.remove(old);
        }
        cards.add(card);
        store();
    }

    public static synchronized void removeCard(Card card) {
        Card saved = getCard(card.getId());
        if (saved != null) {
            cards.remove(saved);
            store();
        }
    }

    /** Копия списка карт. */
    public static synchronized List<Card> getCards() {
        return new ArrayList<>(cards());
    }

    public static synchronized int getCardCount() {
        return cards().size();
    }

    public static synchronized void saveCards(List<Card> newCards) {
        cards = new ArrayList<>(newCards);
        store();
    }
}
