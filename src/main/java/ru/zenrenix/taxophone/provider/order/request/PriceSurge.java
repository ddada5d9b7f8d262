/*
 * Holds a price surge coefficient and its description, along with a kind parsed once from a string
 * in the constructor. Callers can read the kind only through isTariffIncreased.
 */
package ru.zenrenix.taxophone.provider.order.request;

@SuppressWarnings("unused")
public class PriceSurge {
    private double coefficient;
    private String description;
    private SurgeKind kind;

    public PriceSurge(String kind, String description, double coefficient) {
        this.kind = parseKind(kind);
        this.description = description;
        this.coefficient = coefficient;
    }

    /**
     * Maps "increased" and "reduced" to their kinds and any other string to NORMAL. A null string
     * makes the switch throw NullPointerException.
     */
    private SurgeKind parseKind(String kind) {
        SurgeKind ret;

        switch (kind) {
            case KIND_INCREASED:
                ret = SurgeKind.INCREASED;
                break;

            case KIND_REDUCED:
                ret = SurgeKind.REDUCED;
                break;

            default:
                ret = SurgeKind.NORMAL;
        }

        return ret;
    }

    public double getCoefficient() {
        return coefficient;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A reduced kind gives false here, just as NORMAL does.
     */
    public boolean isTariffIncreased() {
        return (kind == SurgeKind.INCREASED);
    }

    private static final String KIND_INCREASED = "increased";
    private static final String KIND_REDUCED = "reduced";

    enum SurgeKind {
        NORMAL, INCREASED, REDUCED
    }
}
