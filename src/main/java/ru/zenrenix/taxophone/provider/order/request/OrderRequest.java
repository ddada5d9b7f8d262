/*
 * Holds the fields of an order request, which Gson writes to JSON under the snake_case names in
 * each SerializedName annotation. Callers fill it through setters, and most of them store the
 * value as given. setAddresses is the exception: it turns each route point of the order-state
 * address model into the nested Address type, copying its text and coordinates. The addresses list
 * starts empty and is only ever appended to, so calling setAddresses twice joins the two routes.
 */
package ru.zenrenix.taxophone.provider.order.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.interfaces.AddressPoint;
import ru.zenrenix.taxophone.interfaces.GeoPoint;

@SuppressWarnings("unused")
public class OrderRequest {
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("addresses")
    private List<Address> addresses = new ArrayList<>();
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("comment")
    private String comment;
    @SerializedName("requirements")
    private List<Long> requirements;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("group_settings")
    private List<Long> groupSettings;
    @SerializedName("payment_card")
    private String paymentCard;
    @SerializedName("payment_account")
    private String paymentAccount;
    @SerializedName("client_data")
    private String clientData;

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    /**
     * Appends to the existing list rather than replacing it. A null argument throws
     * NullPointerException at the isEmpty check.
     */
    public void setAddresses(List<ru.zenrenix.taxophone.provider.orderstate.model.address.Address> addresses) {
        // An empty route is still sent as one blank address
        if (addresses.isEmpty()) {
            this.addresses.add(new Address());
            return;
        }

        // Addresses are taken up to the first missing one
        for (ru.zenrenix.taxophone.provider.orderstate.model.address.Address addressPoint : addresses) {
            // For a route [A, null, C], only A is added and C is dropped, because the method
            // returns at the first null.
            if (addressPoint == null) {
                return;
            }

            this.addresses.add(new Address(addressPoint));
        }
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRequirements(List<Long> requirements) {
        this.requirements = requirements;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setGroupSettings(List<Long> groupSettings) {
        this.groupSettings = groupSettings;
    }

    public void setPaymentCard(String paymentCard) {
        this.paymentCard = paymentCard;
    }

    public void setPaymentAccount(String paymentAccount) {
        this.paymentAccount = paymentAccount;
    }

    public void setClientData(String clientData) {
        this.clientData = clientData;
    }

    /**
     * A non-static inner class, so every instance is tied to the OrderRequest that created it. It
     * answers for both the AddressPoint and GeoPoint interfaces from the same three fields.
     */
    public class Address implements AddressPoint, GeoPoint {
        @SerializedName("address")
        private String address;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        /**
         * Used only for the empty-route case: it has empty text and 0,0 coordinates, so
         * hasCoordinates reports false.
         */
        private Address() {
            address = "";
        }

        Address(ru.zenrenix.taxophone.provider.orderstate.model.address.Address addressPoint) {
            address = addressPoint.getAddressText();
            lat = addressPoint.getLatitude();
            lon = addressPoint.getLongitude();
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public double getLatitude() {
            return lat;
        }

        @Override
        public double getLongitude() {
            return lon;
        }

        @Override
        public boolean hasCoordinates() {
            // A point counts as missing only when both axes are exactly zero. For example, lat 0
            // with lon 37.6 still counts as having coordinates.
            return (lat != 0) || (lon != 0);
        }
    }
}
