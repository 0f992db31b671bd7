/*
 * Maps QTY01 quantity-qualifier codes to constants with descriptions. fromEdi does a
 * case-insensitive scan in declaration order and returns the matching constant, or null. Unlike
 * the amount, date and reference enums, this one has no NONE constant, so any code outside the
 * list comes back as null.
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
 * Quantity Qualifiers used when describing quantities in an EDI doc.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum QuantityType implements EdiQualifier {
  COVERED("CA", "Covered - Actual"),
  COINSURED("CD", "Coinsured - Actual"),
  LIFE_TIME_ACTUAL("LA", "Life-time Reserve - Actual"),
  LIFE_TIME_ESTIMATED("LE", "Life-time Reserve - Estimate"),
  NON_COVERED("NE", "Non-Covered - Estimated"),
  NOT_REPLACED_BLOOD_UNITS("NR", "Not Replaced Blood Units"),
  OUTLIER_DAYS("OU", "Outlier Days"),
  PATIENTS("PT", "Patients"),
  /**
   * Codes do not follow the names: "FL" is UNITS and "PS" is PRESCRIPTION, so callers must use
   * fromEdi rather than guess a constant.
   */
  UNITS("FL", "Units"),
  PRESCRIPTION("PS", "Prescription"),
  VISITS("VS", "Visits"),
  MEDICARE_MEDICAID_CAT_1("ZK", "Medicare of Medicaid Payment Cat. 1"),
  MEDICARE_MEDICAID_CAT_2("ZL", "Medicare of Medicaid Payment Cat. 2"),
  MEDICARE_MEDICAID_CAT_3("ZM", "Medicare of Medicaid Payment Cat. 3"),
  MEDICARE_MEDICAID_CAT_4("ZN", "Medicare of Medicaid Payment Cat. 4"),
  MEDICARE_MEDICAID_CAT_5("ZO", "Medicare of Medicaid Payment Cat. 5");

  /**
   * QTY01 (673)
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  public static QuantityType fromEdi(String ediCode) {
    for (QuantityType v : values()) {
      // Every constant here has a code, so the null check never skips one. A null input still
      // gives null, because equalsIgnoreCase(null, "CA") is false.
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    // Lower-case input still matches, so "vs" gives VISITS, but "V" gives null.
    return null;
  }
}
