package ru.zenrenix.taxophone.provider.locale.model;

/**
 * A language offered for selection: its code and the kind of entry.
 */
public class LocaleOption {
    private final String code;
    private final LocaleType type;

    public LocaleOption(String code, LocaleType type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public LocaleType getType() {
        return type;
    }

    /**
     * DEFAULT is the application's fallback language, SYSTEM follows the device language.
     */
    public enum LocaleType {
        DEFAULT,
        USUAL,
        SYSTEM
    }
}
