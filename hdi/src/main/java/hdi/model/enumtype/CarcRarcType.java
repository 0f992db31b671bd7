/*
 * Names the two kinds of adjustment code, each with an EDI qualifier value and a readable name.
 * There is no code lookup in this enum.
 */
package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

/**
 * Type of EDI adjustment code.
 */
@Slf4j
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum CarcRarcType implements EdiQualifier {
  /**
   * CARC carries no qualifier value, so only RARC can be told apart by its code, "HE".
   */
  CARC(null, "Adjustment Reason Code"),
  RARC("HE", "Remark Code");

  /**
   * SVC07, CAS02, etc.. (156)
   */
  final String ediValue;
  /**
   * Friendly name
   */
  final String desc;
}
