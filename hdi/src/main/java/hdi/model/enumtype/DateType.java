/*
 * Maps DTP date-qualifier codes to named constants with descriptions. fromEdi does a
 * case-insensitive scan in declaration order and returns the first match, or null. ediEltId
 * reports DTP02 for every constant.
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
 * Date Qualifiers used when describing dates in EDI docs.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum DateType implements EdiQualifier {
  SERVICE("472", "Service Date"),
  STATEMENT("434", "Statement Dates"),
  ADMISSION("435", "Admission Date/Time"),
  /**
   * Codes are compared as strings, so leading zeros count: "096" matches DISCHARGE, but "96"
   * matches nothing.
   */
  DISCHARGE("096", "Discharge Time"),
  RECEIVED("050", "Received Date"),
  ACUTE_MANIFESTATION("453", "Acute Manifestation Date"),
  INITIAL_TREATMENT("454", "Initial Treatment Date"),
  LAST_X_RAY("455", "Last X-Ray Date"),
  SERVICE_PERIOD_START("150", "Service Period Start Date"),
  SERVICE_PERIOD_END("151", "Service Period End Date"),
  STATEMENT_PERIOD_START("232", "Statement Period Start Date"),
  STATEMENT_PERIOD_END("233", "Statement Period End Date"),
  ONSET_OF_CURRENT_ILLNESS("431", "Onset of Current Symptoms Date"),
  LAST_SEEN("304", "Last Seen Date"),
  ACCIDENT("439", "Accident Date"),
  LAST_MENSTRUAL_PERIOD("484", "Last Menstrual Period Date"),
  PRESCRIPTION("471", "Prescription Date"),
  DISABILITY_FROM_TO("314", "Disability Period Start-End Dates"),
  DISABILITY_FROM("360", "Disability Period Start Date"),
  DISABILITY_TO("361", "Disability Period End Date"),
  ASSUMED_CARE("090", "Assumed Care Date"),
  RELINQUISHED_CARE("091", "Relinquished Care Date"),
  EXPIRATION("036", "Expiration Date"),
  PRODUCTION("405", "Production Date"),
  HEMOGLOBIN_TEST("738", "Most Recent Hemoglobin or Hematocrit Test Date"),
  CREATINE_TEST("739", "Most Recent Serum Creatine Test Date"),
  BEGIN_THERAPY("463", "Begin Therapy Date"),
  CLAIM_PAID("573", "Claim Paid Date"),
  NONE("99999", "None");

  /**
   * DTP02 (374) string
   */
  final String ediValue;
  /**
   * Description
   */
  final String desc;

  public static DateType fromEdi(String ediCode) {
    for (DateType v : values()) {
      // There is no null guard here. Every constant has a non-null code, and
      // equalsIgnoreCase(null, "472") is false, so a null code falls through to the null return.
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    }
    // An unknown code gives null, not NONE, which is returned only for "99999".
    return null;
  }

  @Override
  public String ediEltId() {
    return "DTP02";
  }
}
