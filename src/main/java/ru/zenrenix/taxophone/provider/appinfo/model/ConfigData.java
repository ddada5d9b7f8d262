package ru.zenrenix.taxophone.provider.appinfo.model;

import com.google.gson.annotations.SerializedName;

/**
 * Config of the taxi company as the server sends it: phones, tariffs text and contacts.
 */
public class ConfigData {

    /** The company's phone numbers in one string (StringHelper.splitPhones splits it). */
    @SerializedName("phones")
    private String phones;

    /** Tariffs text (HTML), empty when the company has none. */
    @SerializedName("tariffs")
    private String tariffs;

    @SerializedName("contact_info")
    private ContactInfo contactInfo;

    public String getPhones() {
        return phones;
    }

    public String getTariffs() {
        return tariffs;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public static class ContactInfo {

        @SerializedName("email")
        private String email;

        public String getEmail() {
            return email;
        }
    }
}
