package hdi.edi.qualifier;

import hdi.codeent.CodeEntity;
import hdi.util.FormattingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * An X12 qualifier or code value: ediValue is the code in the EDI file, desc its text and name()
 * the constant name used in ids and output. Implemented by the qualifier enums and by
 * EdiQualifierEnt.
 */
public interface EdiQualifier {

    String name();

    String ediValue();

    String desc();

    /**
     * Null unless the qualifier has a separate short text.
     */
    default String shortDesc() {
        return null;
    }

    /**
     * The EDI element or segment id the qualifier belongs to, null when not fixed.
     */
    default String ediEltId() {
        return null;
    }

    /**
     * True for code sets whose codes become CodeEntity objects (procedures, diagnoses, ...).
     */
    default boolean isMedicalCode() {
        return false;
    }

    /**
     * "code - desc", or whichever of the two is present.
     */
    default String toSummaryString() {
        return FormattingUtils.formatCodeDesc(ediValue(), desc());
    }

    default CodeEntity toCodeEntity() {
        CodeEntity codeEnt = new CodeEntity(this, ediValue());
        codeEnt.desc(desc());
        codeEnt.shortDesc(shortDesc());
        codeEnt.enumName(name());
        return codeEnt;
    }

    /**
     * "ICD_10_PRINCIPAL" gives "icd-10-principal".
     */
    static String enumNameToNameWithDashes(String enumName) {
        if (enumName == null) {
            return null;
        }
        return StringUtils.toRootLowerCase(enumName.replace('_', '-'));
    }
}
