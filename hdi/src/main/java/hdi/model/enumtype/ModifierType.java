package hdi.model.enumtype;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Procedure modifier types. Modifiers (e.g. SV101-3 to SV101-6) have no qualifier of their own, so
 * ediValue is null.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum ModifierType implements EdiQualifier {
  HCPCS_MODIFIER(null, "HCPCS Modifier");

  final String ediValue;
  /**
   * Description
   */
  final String desc;
}
