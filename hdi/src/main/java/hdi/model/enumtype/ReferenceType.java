/*
 * Maps REF reference-qualifier codes to constants with descriptions. fromEdi does a
 * case-insensitive scan in declaration order and returns the first match, or null. isMedicalCode
 * marks only the provider-taxonomy constant as a medical code. Every constant reports the same
 * element id, REF02.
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
 * Reference Qualifiers used when describing reference information.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum ReferenceType implements EdiQualifier {
  /**
   * This is the only constant for which isMedicalCode is true.
   */
  PROVIDER_TAXONOMY("PXC", "Health Care Provider Taxonomy Code"),
  EIN("EI", "Employer’s Identification Number"),
  SSN("SY", "Social Security Number"),
  /**
   * "F5" here and AmountType.PATIENT_PAID's "F5" are separate codes. Codes are unique only within
   * one enum, so the caller must already know which enum fits the segment before calling fromEdi.
   */
  MEDICARE_VERSION_CODE("F5", "Medicare Version Code"),
  REFERRAL_NUMBER("9F", "Referral Number"),
  MEDICAL_RECORD_NUMBER("EA", "Medical Record Number"),
  ORIGINAL_REFERENCE_NUMBER("F8", "Original Reference Number"),
  PRIOR_AUTHORIZATION_NUMBER("G1", "Prior Authorization Number"),
  LINK_SEQUENCE_NUMBER("VY", "Link Sequence Number"),
  PHARMACY_PRESCRIPTION_NUMBER("XZ", "Pharmacy Prescription Number"),
  PROVIDER_COMMERCIAL_NUMBER("G2", "Provider Commercial Number"),
  PROVIDER_UPIN_NUMBER("1G", "Provider UPIN Number"),
  CLAIM_NUMBER("D9", "Claim Number"),
  PROVIDER_CONTROL_NUMBER("6R", "Provider Control Number"),
  RECEIVER_IDENTIFICATION_NUMBER("EV", "Receiver Identification Number"),
  /**
   * Codes are compared as strings, so the leading zero in "0B" and "0K" is part of the match: "B"
   * alone finds nothing.
   */
  STATE_LICENSE_NUMBER("0B", "State License Number"),
  TAX_ID("TJ", "Federal Taxpayer's ID"),
  MEDICARE_PROVIDER_NUMBER("1C", "Medicare Provider Number"),
  MEDICAID_PROVIDER_NUMBER("1D", "Medicaid Provider Number"),
  LOCATION_NUMBER("LU", "Location Number"),
  PROJECT_CODE("P4", "Project Code"),
  PAYER_IDENTIFICATION_NUMBER("2U", "Payer Identification Number"),
  SUBMITTER_IDENTIFICATION_NUMBER("EO", "Submitter Identification Number"),
  HEALTH_INDUSTRY_NUMBER("HI", "Health Industry Number"),
  CLAIM_OFFICE_NUMBER("FY", "Claim Office Number"),
  NAIC_CODE("NF", "NAIC Code"),
  PAYEE_IDENTIFICATION_NUMBER("PQ", "Payee Identification Number"),
  NCPDP_PHARMACY_NUMBER("D3", "NCPDP Pharmacy Number"),
  HEALTHCARE_POLICY_IDENTIFICATION("0K", "Healthcare Policy Identification"),
  GROUP_OR_POLICY_NUMBER("1L", "Group or Policy Number"),
  MEMBER_IDENTIFICATION_NUMBER("1W", "Member Identification Number"),
  EMPLOYEE_IDENTIFICATION_NUMBER("28", "Employee Identification Number"),
  GROUP_NUMBER("6P", "Group Number"),
  REPRICED_REFERENCE_NUMBER("9A", "Repriced Reference Number"),
  REPRICED_LINE_REFERENCE_NUMBER("9B", "Repriced Line Item Reference Number"),
  ADJUSTED_REPRICED_REFERENCE_NUMBER("9C", "Adjusted Repriced Reference Number"),
  ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER("9D", "Adjusted Repriced Line Item Reference Number"),
  AUTHORIZATION_NUMBER("BB", "Authorization Number"),
  CLASS_OF_CONTRACT_CODE("CE", "Class of Contract Code"),
  PREDETERMINATION_OF_BENEFITS_NUMBER("G3", "Predetermination of Benefits Number"),
  INSURANCE_POLICY_NUMBER("IG", "Insurance Policy Number"),
  APG_NUMBER("1S", "Ambulatory Patient Group Number"),
  AMBULATORY_PAYMENT("APC", "Ambulatory Payment Classification"),
  ATTACHMENT_CODE("E9", "Attachment Code"),
  RATE_CODE_NUMBER("RB", "Rate Code Number"),
  BLUE_CROSS_PROVIDER_NUMBER("1A", "Blue Cross Provider Number"),
  BLUE_SHIELD_PROVIDER_NUMBER("1B", "Blue Shield Provider Number"),
  CHAMPUS_ID("1H", "CHAMPUS Identification Number"),
  FACILITY_ID("1J", "Facility ID Number"),
  /**
   * CMS_NPI and NPI share the description "NPI" but have the codes "HPI" and "XX". fromEdi tells
   * them apart by code, so code that maps a description back to a constant cannot.
   */
  CMS_NPI("HPI", "NPI"),
  NPI("XX", "NPI"),
  LINE_ITEM_CONTROL_NUMBER("FJ", "Line Item Control Number"),
  MEDICAL_ASSISTANCE_CATEGORY("M7", "Medical Assistance Category"),
  SPECIAL_PAYMENT_REFERENCE_NUMBER("4N", "Special Payment Reference Number"),
  /**
   * NONE is found only by the code "99999". Unlisted or null codes give null.
   */
  NONE("99999", "None");

  /**
   * REF01 (128) string
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  public static ReferenceType fromEdi(String ediCode) {
    for (ReferenceType v : values()) {
      // There is no null guard, but every constant has a code, so fromEdi(null) falls through to
      // the null return. A lower-case input like "pxc" still finds PROVIDER_TAXONOMY.
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }

  @Override
  public boolean isMedicalCode() {
    // Comparing by identity with the one constant keeps every other reference type, NPI and
    // license numbers included, out of the medical-code set.
    return this == PROVIDER_TAXONOMY;
  }

  @Override
  public String ediEltId() {
    // One fixed id is returned whatever the constant, so anything that groups qualifiers by
    // element id puts all reference types together.
    return "REF02";
  }
}
