/*
 * Lists the kinds of dictionary object, each with a display type name, an anchor link and an
 * optional PrimaryCodeType. A name or link left null is worked out from the constant on request.
 * Several constants share a display name, such as "Code" or "CodeAndDate", and differ only by code
 * type.
 */
package hdi.edi.dict.annotations;

import hdi.codeent.PrimaryCodeType;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

public enum ObjType {

  PARTY,
  SUBSCRIBER,
  REF("Reference"),
  AMOUNT,
  QUANTITY,
  ADJUSTMENT,
  ATTACHMENT,
  ADDRESS,
  LINE("ServiceLine", "#line"),
  CODE,
  PROCEDURE("Procedure", PrimaryCodeType.PROCEDURE),
  PROCEDURE_NO_MODS("Code", PrimaryCodeType.PROCEDURE),
  PROCEDURE_WITH_DATE("CodeAndDate", "#code-date", PrimaryCodeType.PROCEDURE),
  DIAG("Code", PrimaryCodeType.DIAGNOSIS),
  INST_DIAG("Diagnosis", PrimaryCodeType.DIAGNOSIS),
  REV_CODE("Code", PrimaryCodeType.UB04_REVENUE_CODE),
  OCCURRENCE("CodeAndDate", "#code-date", PrimaryCodeType.UB04_OCCURRENCE_CODE),
  OCCURRENCE_SPAN("CodeAndDate", "#code-date", PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE),
  CONDITION("Code", PrimaryCodeType.UB04_CONDITION_CODE),
  VALUE_INFO("Code", PrimaryCodeType.UB04_VALUE_CODE),
  DRUG("Code", PrimaryCodeType.DRUG),
  FACILITY("Code", PrimaryCodeType.FACILITY_TYPE),
  NONE;

  private final String typeName;
  private final String link;

  /**
   * Null for constants built without a code type, such as PARTY, LINE and NONE.
   */
  @Getter
  @Accessors(fluent = true)
  private final PrimaryCodeType codeType;

  public String typeName() {
    // With no explicit name, the constant name is lowercased and capitalized, so ADDRESS gives
    // "Address".
    return typeName == null ? StringUtils.capitalize(name().toLowerCase()) : typeName;
  }

  public String link() {
    // With no explicit link, the link is "#" plus the lowercased type name, so REF gives
    // "#reference". LINE overrides this with "#line" instead of "#serviceline".
    return link == null ? "#" + typeName().toLowerCase() : link;
  }

  /**
   * Each shorter constructor passes null for what it omits, and null later means "derive from the
   * name".
   */
  ObjType() {
    this(null, null, null);
  }

  ObjType(String typeName) {
    this(typeName, null, null);
  }

  ObjType(String typeName, String link) {
    this(typeName, link, null);
  }

  ObjType(String typeName, PrimaryCodeType codeType) {
    this(typeName, null, codeType);
  }

  ObjType(String typeName, String link, PrimaryCodeType codeType) {
    this.typeName = typeName;
    this.link = link;
    this.codeType = codeType;
  }
}
