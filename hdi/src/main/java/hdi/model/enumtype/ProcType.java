/*
 * Maps procedure-code qualifiers from the HI composite to constants with a short and a long
 * description. fromEdi does a case-insensitive scan in declaration order and returns the first
 * match, or null. Every constant reports itself as a medical code and gives "HI" as its element
 * id.
 */
package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Procedure Code Qualifiers.
 */
@Slf4j
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum ProcType implements EdiQualifier {
  HCPCS("HC", "HCPCS Procedure", "Health Care Financing Administration Common Procedural Coding System"),
  HCPCS_PRINCIPAL("BP", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure"),
  CPT("CPT", "CPT Procedure", "AMA's CPT codes"),
  /**
   * The long descriptions for the ICD-10-PCS and HIPPS constants contain embedded newline
   * characters, so display code gets multi-line text.
   */
  ICD_10_PCS_PRINCIPAL("BBR", "ICD-10-PCS Principal Procedure", "International Classification of Diseases Clinical\nModification (ICD-10-PCS) Principal Procedure\nCodes"),
  ICD_10_PCS("BBQ", "ICD-10-PCS Procedure", "International Classification of Diseases Clinical\nModification (ICD-10-PCS) Other Procedure Codes"),
  ER("ER", "Jurisdiction Specific Procedure", "Jurisdiction Specific Procedure and Supply Codes"),
  HIEC("IV", "Home Infusion Product/Service", "Home Infusion EDI Coalition (HIEC) Product/Service Code"),
  ABC_PRINCIPAL("CAH", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
  /**
   * This shares its short and long descriptions with ABC_PRINCIPAL. Only the codes "WK" and "CAH"
   * tell the two apart, so descriptions cannot be used as keys.
   */
  ABC("WK", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
  ICD_9_PCS_PRINCIPAL("BR", "ICD-9-PCS Principal Procedure", "ICD-9-PCS Principal Procedure"),
  ICD_9_PCS("BQ", "ICD-9-PCS Procedure", "ICD-9-PCS Other Procedure"),
  HIPPS("HP", "Skilled Nursing Facility Rate Code", "Health Insurance Prospective Payment System\n(HIPPS) Skilled Nursing Facility Rate Code"),
  ADA("AD", "American Dental Association Procedure", "American Dental Association Codes"),
  /**
   * This has the same descriptions as HCPCS_PRINCIPAL but a different code ("BO" rather than
   * "BP"), so a lookup by code still gives distinct constants.
   */
  HCPCS_ADD("BO", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure"),
  /**
   * NONE is the only constant with a null long description, so callers that print longDesc need to
   * handle null.
   */
  NONE("99999", "None", null);

  /**
   * HI01-1 (1270) with code qual i.e. ABK (1270-1) etc.
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;
  /**
   * Description, long form
   */
  final String longDesc;

  public static ProcType fromEdi(String ediCode) {
    for (ProcType v : values()) {
      // There is no null guard. Every constant has a code, so a null input matches none and
      // returns null.
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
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
    // The id names the whole HI composite, not a sub-element, because the qualifier sits inside
    // each HI element, e.g. HI01-1.
    return "HI";
  }
}
