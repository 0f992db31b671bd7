/*
 * Maps the product/service ID qualifiers of LIN02 and SVC01-1 to constants, looked up by fromEdi
 * with a whole-code, case-insensitive scan in declaration order; every constant reports itself as
 * a medical code.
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
 * Drug identification qualifiers (Product/Service ID Qualifier, X12 235) of LIN02 and SVC01-1.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum DrugIdentificationType implements EdiQualifier {
  NDC("N4", "National Drug Code in 5-4-2 Format"),
  EAN_13("EN", "EAN/UCC - 13"),
  EAN_8("EO", "EAN/UCC - 8"),
  HIBC("HI", "HIBC (Health Care Industry Bar Code) Supplier Labeling Standard Primary Data Message"),
  CUSTOMER_ORDER_NUMBER("ON", "Customer Order Number"),
  GTIN_14("UK", "GTIN 14-digit Data Structure"),
  UPC("UP", "UCC - 12");

  /**
   * LIN02 (235) code
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  /**
   * Case-insensitive match on the code; null or unknown codes give null.
   */
  public static DrugIdentificationType fromEdi(String ediCode) {
    // Equality, not prefix matching: "n4" gives NDC, while "N" or "N45" give null.
    for (DrugIdentificationType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }

  @Override
  public boolean isMedicalCode() {
    // True for all seven qualifiers, so this flag cannot tell them apart.
    return true;
  }
}
