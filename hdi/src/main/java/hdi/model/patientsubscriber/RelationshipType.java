/*
 * Maps X12 individual relationship codes, two-character strings such as "01" or "G8", to enum
 * constants that each carry the code and a description through fluent getters. fromEdi turns a
 * code back into a constant by scanning values() with a case-insensitive comparison, so the list
 * of constants is also the lookup table.
 */
package hdi.model.patientsubscriber;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 Individual Relationship Code: the patient's or member's relationship to the subscriber.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum RelationshipType implements EdiQualifier {
    /**
     * Codes are compared as text, so the leading zero matters: "1" matches no constant, and only
     * "01" gives SPOUSE.
     */
    SPOUSE("01", "Spouse"),
    PARENT("03", "Father or Mother"),
    GRANDPARENT("04", "Grandfather or Grandmother"),
    GRANDCHILD("05", "Grandson or Granddaughter"),
    UNCLE_OR_AUNT("06", "Uncle or Aunt"),
    NEPHEW_OR_NIECE("07", "Nephew or Niece"),
    COUSIN("08", "Cousin"),
    ADOPTED_CHILD("09", "Adopted Child"),
    FOSTER_CHILD("10", "Foster Child"),
    CHILD_IN_LAW("11", "Son-in-law or Daughter-in-law"),
    SIBLING_IN_LAW("12", "Brother-in-law or Sister-in-law"),
    PARENT_IN_LAW("13", "Mother-in-law or Father-in-law"),
    SIBLING("14", "Brother or Sister"),
    WARD("15", "Ward"),
    STEPPARENT("16", "Stepparent"),
    STEPCHILD("17", "Stepson or Stepdaughter"),
    SELF("18", "Self"),
    CHILD("19", "Child"),
    EMPLOYEE("20", "Employee"),
    /**
     * UNKNOWN is the ordinary code "21". fromEdi does not fall back to it for a code it does not
     * know; it returns null instead.
     */
    UNKNOWN("21", "Unknown"),
    SPONSORED_DEPENDENT("23", "Sponsored Dependent"),
    DEPENDENT_OF_MINOR_DEPENDENT("24", "Dependent of a Minor Dependent"),
    EX_SPOUSE("25", "Ex-spouse"),
    GUARDIAN("26", "Guardian"),
    COURT_APPOINTED_GUARDIAN("31", "Court Appointed Guardian"),
    COLLATERAL_DEPENDENT("38", "Collateral Dependent"),
    ORGAN_DONOR("39", "Organ Donor"),
    CADAVER_DONOR("40", "Cadaver Donor"),
    LIFE_PARTNER("53", "Life Partner"),
    ANNUITANT("60", "Annuitant"),
    /**
     * Letter codes match in any case, so "d2" also gives TRUSTEE.
     */
    TRUSTEE("D2", "Trustee"),
    OTHER("G8", "Other Relationship"),
    OTHER_RELATIVE("G9", "Other Relative");

    /**
     * SBR02, PAT01, INS02 (1069)
     */
    String ediValue;
    String desc;

    /**
     * Matches the EDI code ignoring case; an unknown or null code gives null.
     */
    public static RelationshipType fromEdi(String ediCode) {
        for (RelationshipType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        // Reached for a null code, for gaps in the list such as "02" or "22", and for any other
        // text.
        return null;
    }
}
