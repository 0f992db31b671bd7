/*
 * Maps the HI segment's diagnosis qualifiers to constants: fromEdi scans them in declaration
 * order, comparing whole codes ignoring case, and the overrides report every constant, NONE
 * included, as a medical code carried by HI.
 */
package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Diagnosis code qualifiers of the HI segment (Code List Qualifier Code, X12 1270).
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum DiagType implements EdiQualifier {
  /**
   * Each ICD-10 code is its ICD-9 counterpart with a leading A (ABK against BK); whole codes are
   * compared, so "bk" gives ICD_9_PRINCIPAL, never ICD_10_PRINCIPAL.
   */
  ICD_10_PRINCIPAL("ABK", "ICD-10-CM Principal Diagnosis"),
  ICD_10("ABF", "ICD-10-CM Diagnosis"),
  ICD_10_ADMITTING("ABJ", "ICD-10-CM Admitting Diagnosis"),
  ICD_10_REASON_FOR_VISIT("APR", "ICD-10-CM Patient's Reason for Visit"),
  ICD_10_EXTERNAL_CAUSE_OF_INJURY("ABN", "ICD-10-CM External Cause of Injury"),
  ICD_9_PRINCIPAL("BK", "ICD-9-CM Principal Diagnosis"),
  ICD_9("BF", "ICD-9-CM Diagnosis"),
  ICD_9_ADMITTING("BJ", "ICD-9-CM Admitting Diagnosis"),
  ICD_9_REASON_FOR_VISIT("PR", "ICD-9-CM Patient's Reason for Visit"),
  ICD_9_EXTERNAL_CAUSE_OF_INJURY("BN", "ICD-9-CM External Cause of Injury"),
  /**
   * NONE has a code of its own, so fromEdi("99999") returns NONE rather than null.
   */
  NONE("99999", "None");

  /**
   * HI0x-1 (1270) code
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  /**
   * Case-insensitive match on the code; null or unknown codes give null.
   */
  public static DiagType fromEdi(String ediCode) {
    for (DiagType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }

  @Override
  public boolean isMedicalCode() {
    return true;
  }

  @Override
  public String ediEltId() {
    // The same element id for every constant, NONE included.
    return "HI";
  }
}
