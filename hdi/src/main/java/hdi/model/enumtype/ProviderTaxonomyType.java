package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Levels of the Health Care Provider Taxonomy code set (NUCC), used as the subType of taxonomy
 * category entities. They have no EDI code.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum ProviderTaxonomyType implements EdiQualifier {
  GROUPING(null, "Grouping"),
  CLASSIFICATION(null, "Classification"),
  SPECIALIZATION(null, "Specialization");

  final String ediValue;
  /**
   * Level name
   */
  final String desc;
}
