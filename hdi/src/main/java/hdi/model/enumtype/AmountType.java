/*
 * Maps AMT amount-qualifier codes to named constants with descriptions. fromEdi scans the
 * constants in declaration order and compares codes without regard to case, so "f5" finds
 * PATIENT_PAID. ediEltId reports AMT02 for every constant.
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
 * Amount Qualifiers used when describing financial information.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum AmountType implements EdiQualifier {
  PATIENT_PAID("F5", "Patient Amount Paid"),
  PATIENT_RESP("F3", "Patient Responsibility - Estimated"),
  OWED("EAF", "Amount Owed"),
  NON_COVERED("A8", "Non covered Charges - Actual"),
  PAYER_PAID("D", "Payor Amount Paid"),
  COVERAGE_AMOUNT("AU", "Coverage Amount"),
  DISCOUNT_AMOUNT("D8", "Discount Amount"),
  ALLOWED_ACTUAL("B6", "Allowed - Actual"),
  DEDUCTION("KH", "Deduction Amount"),
  SERVICE_TAX("GT", "Goods and Services Tax"),
  TAX("T", "Tax"),
  POSTAGE("F4", "Postage Claimed"),
  MISC_TAX("N8", "Miscellaneous Taxes"),
  PAID("YW", "Paid"),
  PAID_FOR_THIS_FACILITY("YX", "Paid for This Facility"),
  RETURNED("YY", "Returned"),
  INTEREST("I", "Interest"),
  /**
   * NONE is found only when the code "99999" is passed in.
   */
  NONE("99999", "None");

  /**
   * AMT02 (155) string
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  public static AmountType fromEdi(String ediCode) {
    for (AmountType v : values()) {
      // This check stops a null code from matching a constant whose ediValue is null, because
      // StringUtils.equalsIgnoreCase(null, null) is true.
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    // A null or unlisted code returns null rather than NONE, so callers must handle null.
    return null;
  }

  @Override
  public String ediEltId() {
    return "AMT02";
  }
}
