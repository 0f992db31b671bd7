/*
 * Maps identification-qualifier codes, such as those paired with NM109, to constants that carry a
 * long and a short description. fromEdi scans in declaration order, skips constants without a code
 * and returns the first case-insensitive match, or null. Because the first match wins, the order
 * of the constants decides which one a shared code resolves to.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Type of identification used in the EDI doc.
 */
@Getter
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public enum IdentificationType implements EdiQualifier {
  MEMBER_ID("MI", "Member Identification Number", "Member ID"),
  /**
   * STANDARD_UNIQUE_HEALTH_IDENTIFIER below uses the same code, "II". This constant is declared
   * first, so fromEdi("II") always returns it, and the later constant can only be reached by
   * direct reference.
   */
  STANDARD_HEALTH_ID("II", "Standard Unique Health Identifier", "Standard Unique Health ID"),
  MEDICAID_ID("MR", "Medicaid Identification Number", "Medicaid ID"),
  HEALTH_INS_CLAIM_NUMBER("HN", "Health Insurance Claim (HIC) Number", "HIC Number"),
  NPI("XX", "National Provider Identifier (NPI)", "NPI"),
  SERVICE_PROVIDER("SV", "Service Provider Number", "Service Provider ID"),
  PAYOR_ID("PI", "Payor Identification", "Payor ID"),
  PROVIDER_COMMERCIAL_NUMBER("PC", "Provider Commercial Number", "Commercial Number"),
  CMS_PLAN_ID("XV", "Centers for Medicare and Medicaid Services PlanID", "Plan ID"),
  ETIN("46", "Electronic Transmitter Identification Number (ETIN)", "ETIN"),
  SSN("34", "Social Security Identifier (SSN)", "SSN"),
  STANDARD_UNIQUE_HEALTH_IDENTIFIER("II", "Standard Unique Health Identifier", "Health ID"),
  EIN("FI", "Federal Taxpayer's Identification Number", "EIN"),
  ORIGINATING_ID("93", "Code assigned by the organization originating the transaction set", "Originating ID"),
  DESTINATION_ID("94", "Code assigned by the organization that is the ultimate destination of the transaction set", "Destination ID"),
  MUTUALLY_DEFINED("ZZ", "Mutually Defined", "Mutually Defined"),
  INSURED_CHANGED_ID("C", "Insured's Changed ID", "Insured's Changed ID"),
  ASSIGNED_BY_SELLER("91", "Assigned by Seller", "Assigned by Seller"),
  ASSIGNED_BY_BUYER("92", "Assigned by Buyer", "Assigned by Buyer"),
  DUNS("1", "Dun & Bradstreet number", "D-U-N-S Number"),
  /**
   * UNKNOWN has no code, and the null check in fromEdi skips it. As a result, fromEdi(null)
   * returns null, and fromEdi never returns UNKNOWN.
   */
  UNKNOWN(null, "Unknown Identification Type", "Unknown");

  /**
   * L*1010 values (related e.g. to NM109)
   */
  final String ediValue;
  /**
   * Long description
   */
  final String desc;
  /**
   * Quick / short description
   */
  final String shortDesc;

  public static IdentificationType fromEdi(String ediCode) {
    for (IdentificationType v : values()) {
      // Without the ediValue check, a null input would match UNKNOWN through
      // equalsIgnoreCase(null, null) being true.
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    return null;
  }
}
