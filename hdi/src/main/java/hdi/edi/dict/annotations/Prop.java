/*
 * Runtime annotation for fields and methods that describes a dictionary property. It records the
 * transaction, description, EDI element references, loop, object kind and the qualifier enums that
 * apply. Every member has a default (an empty string, a NONE constant, false or Object.class), so
 * a use sets only the members that matter to it. Runtime retention lets reflection read it.
 */
package hdi.edi.dict.annotations;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.Release;
import hdi.edi.parser.TransactionType;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Prop {

  TransactionType tran() default TransactionType.UNKNOWN;

  String desc() default "";

  // The default is an array holding one empty string, not an empty array, so readers see one blank
  // entry.
  String[] edi() default {""};

  String loop() default "";

  String typeName() default "";

  ObjType objType() default ObjType.NONE;

  // Enum-array members default to a single NONE element rather than to an empty array.
  DateType[] dateType() default {DateType.NONE};

  EntityRole entityRole() default EntityRole.NONE;

  AmountType amtType() default AmountType.NONE;

  ReferenceType refType() default ReferenceType.NONE;

  UnitType unitType() default UnitType.NONE;

  DiagType[] diagType() default {DiagType.NONE};

  ProcType[] procType() default {ProcType.NONE};

  UbCodeType[] ubType() default {UbCodeType.NONE};

  boolean isDerived() default false;

  boolean isIgnored() default false;

  String codeLookupQuery() default "";

  // Object.class is the default when no master class is given.
  Class<?> masterClass() default Object.class;

  PrimaryCodeType codeTypeFieldFilter() default PrimaryCodeType.NONE;

  Release rel() default Release.NONE;
}
