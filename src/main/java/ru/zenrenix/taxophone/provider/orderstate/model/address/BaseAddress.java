package ru.zenrenix.taxophone.provider.orderstate.model.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Адрес оформленного заказа, как его вернул сервер.
 */
public class BaseAddress extends AddressData {
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;

    public String getName() {
        return name;
    }

    /**
     * The name followed by the street address, when both are known and differ.
     */
    public String getFullAddress() {
        if (TextUtils.isEmpty(name)) return address;
        if (TextUtils.isEmpty(address) || address.equals(name)) return name;
        return name + ", " + address;
    }
}
