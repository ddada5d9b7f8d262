/*
 * A bound card as the server returns it. It is one of the two CardAddResult kinds that
 * CardRemoteApi.addCard can return.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * Привязанная (сохранённая) банковская карта.
 */
public class Card extends CardAddResult {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("brand")
    private String brand;

    public String getId() {
        return id;
    }

    /** Маскированный номер карты для показа. */
    public String getTitle() {
        return title;
    }

    public boolean isVisa() {
        // The comparison ignores case; a null or any other brand makes both checks false.
        return "visa".equalsIgnoreCase(brand);
    }

    public boolean isMasterCard() {
        return "mastercard".equalsIgnoreCase(brand);
    }
}
