package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Claim or Encounter Identifier of an 837 (BHT06, Transaction Type Code, X12 640).
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum ClaimOrEncounterIdentifierType implements EdiQualifier {
  SUBROGATION_DEMAND("31", "Subrogation Demand"),
  CHARGEABLE("CH", "Chargeable"),
  REPORTING("RP", "Reporting");

  /**
   * BHT06 (640) code
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  /**
   * Case-insensitive match on the code; null or unknown codes give null.
   */
  public static ClaimOrEncounterIdentifierType fromEdi(String ediCode) {
    for (ClaimOrEncounterIdentifierType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }
}
