/*
 * Carries entered card details to the server. Parsed from the server's reply, it carries the
 * binding request that confirmCard or the bank page then completes.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * Данные новой карты. Сервер возвращает её же с номером заявки, адресом страницы привязки и
 * способом подтверждения ("web" или "sms").
 */
public class CardData extends CardAddResult {

    @SerializedName("number")
    private String number;

    @SerializedName("expiry")
    private String expiry;

    @SerializedName("cvc")
    private String cvc;

    @SerializedName("holder")
    private String holder;

    @SerializedName("request_id")
    private String requestId;

    @SerializedName("address")
    private String address;

    @SerializedName("confirmation")
    private String confirmation;

    /**
     * Only the entered fields are set here; request id, address and confirmation are filled by
     * Gson from the addCard reply.
     */
    public CardData(String number, String expiry, String cvc, String holder) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
        this.holder = holder;
    }

    public String getRequestId() {
        return requestId;
    }

    /** Адрес страницы привязки карты. */
    public String getAddress() {
        return address;
    }

    public boolean needsWebConfirmation() {
        // A missing confirmation value makes both this check and needsSmsConfirmation false.
        return "web".equals(confirmation);
    }

    public boolean needsSmsConfirmation() {
        return "sms".equals(confirmation);
    }
}
