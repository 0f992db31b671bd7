package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Institutional (UB-04) code types. The HI ones are Code List Qualifier Codes (X12 1270), REVENUE_CODE
 * is the NUBC revenue code qualifier (X12 235, e.g. SVC01-1). Facility type, frequency and place of
 * service codes have no qualifier; they are recognised by element name, so their ediValue is null.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum UbCodeType implements EdiQualifier {
  VALUE("BE", "Value Code", "HI"),
  CONDITION("BG", "Condition Code", "HI"),
  OCCURRENCE("BH", "Occurrence Code", "HI"),
  OCCURRENCE_SPAN("BI", "Occurrence Span Code", "HI"),
  TREATMENT("TC", "Treatment Code", "HI"),
  DRG("DR", "Diagnosis Related Group (DRG)", "HI"),
  REVENUE_CODE("NU", "Revenue Code", "SV201"),
  FACILITY_TYPE(null, "Facility Type Code", "CLM05-1"),
  FREQUENCY_CODE(null, "Claim Frequency Type Code", "CLM05-3"),
  PLACE_OF_SERVICE(null, "Place of Service", "CLM05-1"),
  NONE("99999", "None", null);

  /**
   * 1270 or 235 code
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;
  /**
   * Element or segment that carries the code
   */
  final String ediEltId;

  /**
   * Case-insensitive match on the code; constants without a code are never returned.
   */
  public static UbCodeType fromEdi(String ediCode) {
    for (UbCodeType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }

  @Override
  public boolean isMedicalCode() {
    return true;
  }
}
