package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Levels of the Restructured BETOS Classification System (RBCS), used as the subType of RBCS
 * category entities. They have no EDI code.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum RbcsCategoryType implements EdiQualifier {
  CATEGORY(null, "RBCS Category"),
  SUBCATEGORY(null, "RBCS Subcategory"),
  FAMILY(null, "RBCS Family");

  final String ediValue;
  /**
   * Level name
   */
  final String desc;
}
