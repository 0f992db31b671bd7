/*
 * Enumerates the primary kinds of healthcare code a CodeEntity can hold, such as procedures,
 * diagnoses, modifiers and UB-04 code sets, and oneOf tests whether a constant is in a given
 * group.
 */
package hdi.codeent;

public enum PrimaryCodeType {

    PROCEDURE,
    MODIFIER,
    DIAGNOSIS,
    DRG,
    UB04_REVENUE_CODE,
    UB04_TYPE_OF_BILL,
    UB04_OCCURRENCE_CODE,
    UB04_OCCURRENCE_SPAN_CODE,
    UB04_VALUE_CODE,
    UB04_CONDITION_CODE,

    UB_CODE,

    FREQUENCY_CODE,
    FACILITY_TYPE,

    PROVIDER_TAXONOMY,
    RBCS_TAXONOMY,

    DRUG,
    CARC_RARC,
    X12_ENTITY_IDENTIFIER_CODE,

    NONE;

    /**
     * Identity comparison; returns false when no types are given.
     */
    public boolean oneOf(PrimaryCodeType... types) {
        // A null element never matches, but passing a null array itself throws
        // NullPointerException here.
        for (PrimaryCodeType type : types) {
            if (type == this) {
                return true;
            }
        }
        return false;
    }

}
