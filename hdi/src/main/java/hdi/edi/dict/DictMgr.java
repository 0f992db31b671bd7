/*
 * Builds data-dictionary entries by reflecting over a class's fields annotated with Prop.
 * createDictFieldsFromAnnotation keeps the fields that apply to a transaction and an optional
 * primary code type. getDictField turns each field into a DictField, optionally taking its
 * metadata from the same-named field of a master class. EDI pairs come from the first qualifier
 * kind the annotation sets, and fall back to the plain edi elements.
 */
package hdi.edi.dict;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.DataType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.NotNull;

public class DictMgr {
    /**
     * Lists fields whose Prop names a specific transaction other than the given one, with UNKNOWN
     * meaning every transaction; isIgnored is not consulted. With prefix "claim." a field amount
     * yields claim.amount.
     */
    public static List<String> getExcludedFieldsForTransaction(Class<?> clazz, TransactionType transactionType, String prefix) {
        List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, Prop.class);
        List<String> excludedFields = new ArrayList<>();
        for (Field field : fields) {
            Prop prop = field.getAnnotation(Prop.class);
            if (prop.tran() != TransactionType.UNKNOWN && prop.tran() != transactionType) {
                String name = field.getName();
                if (prefix != null) {
                    name = prefix + name;
                }
                excludedFields.add(name);
            }
        }
        return excludedFields;
    }

    public static List<DictField> createDictFieldsFromAnnotation(Class<?> clazz, TransactionType transactionType, PrimaryCodeType primaryCodeType) {
        List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, Prop.class);
        List<DictField> dictFields = new ArrayList<>();
        for (Field field : fields) {
            Prop prop = field.getAnnotation(Prop.class);
            // Keeps non-ignored fields for this transaction or UNKNOWN. With no primary code type
            // only fields filtered to NONE pass; with one, fields filtered to it or to NONE pass,
            // so a field filtered to a different code type is always dropped.
            if (!prop.isIgnored() && (prop.tran() == TransactionType.UNKNOWN || prop.tran() == transactionType) &&
                    ((primaryCodeType == null && prop.codeTypeFieldFilter() == PrimaryCodeType.NONE) ||
                            (primaryCodeType != null && (prop.codeTypeFieldFilter() == primaryCodeType ||
                                    prop.codeTypeFieldFilter() == PrimaryCodeType.NONE)))) {
                dictFields.add(getDictField(field, prop, transactionType));
            }
        }
        return dictFields;
    }

    @NotNull
    private static DictField getDictField(Field field, Prop prop, TransactionType transactionType) {
        // A masterClass other than the Object default redirects to the Prop on the master's
        // same-named field, found by the same ignore and transaction rules; the name and data type
        // still come from this field, and a missing match throws.
        if (prop.masterClass() != null && !prop.masterClass().equals(Object.class)) {
            Class<?> masterClass = prop.masterClass();
            prop = findAnnotationForField(prop.masterClass(), transactionType, field.getName());
            if (prop == null) {
                throw new RuntimeException("Cannot find annotation for master class " + masterClass.getName() + " for field " + field.getName());
            }
        }

        DictField dictField = new DictField();
        dictField.transactionType(transactionType)
                .name(field.getName())
                .type(DataType.fromClass(field.getType()))
                .objType(prop.objType())
                .typeName(prop.typeName())
                .isDerived(prop.isDerived())
                .codeLookupQuery(prop.codeLookupQuery())
                .desc(prop.desc());

        // Raw edi elements are added without a qualifier only when no qualifier kind populated the
        // entry.
        if (!populateBasedOnQualifier(dictField, prop)) {
            // not based on qualifier
            for (String ediElement: prop.edi()) {
                dictField.addEdiAndQualifier(ediElement, null);
            }
        }
        return dictField;
    }

    /**
     * Returns the first match in FieldUtils' field order, or null when the field is absent,
     * ignored or tied to another transaction.
     */
    public static Prop findAnnotationForField(Class<?> clazz, TransactionType transactionType, String fieldName) {
        List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, Prop.class);
        for (Field field: fields) {
            Prop prop = field.getAnnotation(Prop.class);
            if (!prop.isIgnored() && (prop.tran() == TransactionType.UNKNOWN || prop.tran() == transactionType) &&
                    field.getName().equals(fieldName)) {
                return prop;
            }
        }
        return null;
    }

    private static boolean populateBasedOnQualifier(DictField dictField, Prop prop) {
        // Kinds are tried in a fixed order of date, amount, reference, entity role, diagnosis,
        // procedure and UB; the first that contributes stops the rest, so an annotation setting
        // both dateType and amtType gets only date pairs.
        boolean isPopulated = populateQualifiers(dictField, prop.dateType(), prop);
        if (!isPopulated) {
            isPopulated = populateQualifier(dictField, prop.amtType(), prop);
        }
        if (!isPopulated) {
            isPopulated = populateQualifier(dictField, prop.refType(), prop);
        }
        if (!isPopulated) {
            isPopulated = populateQualifier(dictField, prop.entityRole(), prop);
        }
        if (!isPopulated) {
            isPopulated = populateQualifiers(dictField, prop.diagType(), prop);
        }
        if (!isPopulated) {
            isPopulated = populateQualifiers(dictField, prop.procType(), prop);
        }
        if (!isPopulated) {
            isPopulated = populateQualifiers(dictField, prop.ubType(), prop);
        }
        return isPopulated;
    }

    private static boolean populateQualifiers(DictField dictField, EdiQualifier[] ediQualifiers, Prop prop) {
        boolean isPopulated = false;
        // Does not stop at the first hit, so every usable qualifier in the array adds its pairs.
        for (EdiQualifier q: ediQualifiers) {
            if (populateQualifier(dictField, q, prop)) {
                isPopulated = true;
            }
        }
        return isPopulated;
    }

    private static boolean populateQualifier(DictField dictField, EdiQualifier ediQualifier, Prop prop) {
        boolean isPopulated = false;
        // Null and any qualifier named NONE are skipped. The method reports true even if exclusion
        // drops every pair, which still suppresses the raw edi fallback.
        if (ediQualifier != null && !StringUtils.equalsIgnoreCase(ediQualifier.name(), "NONE")) {
            // Reads edi()[0], so the edi array must hold at least one element. A non-blank first
            // element pairs each element with the qualifier, so two elements give two pairs; a
            // blank one uses the qualifier's own element id.
            if (StringUtils.isNotBlank(prop.edi()[0])) {
                // if edi is already populated, pair each element with the qualifier
                for (String ediElement: prop.edi()) {
                    dictField.addEdiAndQualifier(ediElement, ediQualifier);
                }

            } else {
                dictField.addEdiAndQualifier(ediQualifier.ediEltId(), ediQualifier);
            }
            isPopulated = true;
        }
        return isPopulated;
    }
}
