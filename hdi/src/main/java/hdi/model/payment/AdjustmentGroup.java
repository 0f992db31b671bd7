package hdi.model.payment;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 Claim Adjustment Group Code: who is responsible for an adjustment (CAS).
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum AdjustmentGroup implements EdiQualifier {
    CONTRACTUAL_OBLIGATION("CO", "Contractual Obligations"),
    CORRECTION_REVERSAL("CR", "Correction and Reversals"),
    OTHER_ADJUSTMENT("OA", "Other Adjustments"),
    PAYER_INITIATED_REDUCTION("PI", "Payor Initiated Reductions"),
    PATIENT_RESPONSIBILITY("PR", "Patient Responsibility");

    /**
     * CAS01 (1033)
     */
    String ediValue;
    String desc;

    /**
     * Matches the EDI code ignoring case; an unknown or null code gives null.
     */
    public static AdjustmentGroup fromEdi(String ediCode) {
        for (AdjustmentGroup v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }
}
