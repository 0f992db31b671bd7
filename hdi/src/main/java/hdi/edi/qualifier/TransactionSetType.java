/*
 * Lists the X12 transaction set codes, each constant holding its three-digit ST01 code and a
 * description. fromEdi maps a code string back to its constant, and QualifierResolver calls it for
 * elements whose names end in transaction_set_identifier_code.
 */
package hdi.edi.qualifier;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Transaction Set Identifier Code (X12 143, ST01) of the health care transaction sets.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum TransactionSetType implements EdiQualifier {
    /**
     * The constant names are used in ids and output, so renaming one changes them.
     */
    ELIGIBILITY_INQUIRY("270", "Eligibility, Coverage or Benefit Inquiry"),
    ELIGIBILITY_RESPONSE("271", "Eligibility, Coverage or Benefit Information"),
    PATIENT_INFORMATION("275", "Patient Information"),
    CLAIM_STATUS_REQUEST("276", "Health Care Claim Status Request"),
    CLAIM_STATUS_RESPONSE("277", "Health Care Information Status Notification"),
    SERVICES_REVIEW("278", "Health Care Services Review Information"),
    PREMIUM_PAYMENT("820", "Payment Order/Remittance Advice"),
    APPLICATION_ADVICE("824", "Application Advice"),
    BENEFIT_ENROLLMENT("834", "Benefit Enrollment and Maintenance"),
    PAYMENT("835", "Health Care Claim Payment/Advice"),
    CLAIM("837", "Health Care Claim"),
    FUNCTIONAL_ACK("997", "Functional Acknowledgment"),
    IMPLEMENTATION_ACK("999", "Implementation Acknowledgment");

    /**
     * ST01 (143) code
     */
    final String ediValue;
    /**
     * Description
     */
    final String desc;

    /**
     * Case-insensitive match on the code; null or unknown codes give null.
     */
    public static TransactionSetType fromEdi(String ediCode) {
        // Scans all thirteen constants in order. equalsIgnoreCase is false for a null code, so
        // null falls through to the null result.
        for (TransactionSetType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        // A padded code such as " 837" is not matched here; QualifierResolver strips codes before
        // calling.
        return null;
    }
}
