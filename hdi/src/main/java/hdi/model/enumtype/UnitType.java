package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Unit or Basis for Measurement Code (X12 355) used for service units (SV103, SV204) and drug
 * quantities (CTP05-1).
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum UnitType implements EdiQualifier {
  UNIT("UN", "Unit"),
  MINUTES("MJ", "Minutes"),
  DAYS("DA", "Days"),
  INTERNATIONAL_UNIT("F2", "International Unit"),
  GRAM("GR", "Gram"),
  MILLIGRAM("ME", "Milligram"),
  MILLILITER("ML", "Milliliter"),
  NONE("99999", "None");

  /**
   * 355 code
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  /**
   * Case-insensitive match on the code; null or unknown codes give null.
   */
  public static UnitType fromEdi(String ediCode) {
    for (UnitType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }
}
