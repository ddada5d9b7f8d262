package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * Состояние оплаты картой: платёж, его статус и способ подтверждения ("amount" — ввод
 * заблокированной суммы, "web_form" — страница банка по адресу из getAuthData()).
 */
public class Payment {

    @SerializedName("id")
    private String id;

    @SerializedName("status")
    private String status;

    @SerializedName("amount")
    private String amount;

    @SerializedName("auth_type")
    private String authType;

    @SerializedName("auth_data")
    private String authData;

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isAuthRequired() {
        return "auth_required".equals(status);
    }

    public boolean isAuthorized() {
        return "authorized".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthData() {
        return authData;
    }
}
