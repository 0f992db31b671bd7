/*
 * Represents one field of an NCPDP segment, built either from text whose first two characters are
 * the field id or from a fixed-width slice whose element schema is supplied. When a schema is
 * known, the field's name and schema are set and the raw value is parsed into val. Parse problems
 * are logged as warnings rather than thrown, so a field with a bad value still exists, with
 * whatever value the parser returned. toElt then copies the name, parsed value, raw value, id and
 * fixed-width flag into an Elt.
 */
package hdi.ncpdp;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.ValueParser;
import hdi.edi.openedi.ElementSchema;
import hdi.edi.openedi.SegSchema;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parserhelper.ParsingError;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@RequiredArgsConstructor
@Slf4j
public class NcpdpField {
    /**
     * Length of the id prefix that parseWithPrefix cuts off the front of the raw text.
     */
    public final static int FIELD_ID_LENGTH = 2;
    @ToString.Exclude
    private ElementSchema schema;
    private final String id;
    private final String rawVal;

    private Object val;
    private String rawString; // Only raw string of this field.

    // Is this a fixed width field. If true, id is not populated.
    @ToString.Exclude
    private boolean isFixedWidth;
    @ToString.Exclude
    private final ValueParser valueParser = new ValueParser();

    @Setter
    private String name;

    /**
     * @param segSchema could be null
     */
    public static NcpdpField parse(SegSchema segSchema, String str) {
        NcpdpField field = parseWithPrefix(str);
        // Without a schema, or when the text is shorter than the prefix, the field keeps a null
        // name and a null parsed value and only holds the raw strings.
        if (segSchema != null && field.id != null) {
            var eltSchema = segSchema.findElementById(field.id);
            if (eltSchema != null) {
                field.updateFromSchema(eltSchema);
            }
        }
        return field;
    }

    /**
     * Parse NcpdpField from a string with 2 first characters as field identifier
     * Only the first two characters are special
     *
     */
    public static NcpdpField parseWithPrefix(String rawString) {
        String prefix = null;
        // Text shorter than two characters gets a null id; for example "A" yields id null and
        // rawVal "".
        if (StringUtils.length(rawString) >= FIELD_ID_LENGTH) {
            prefix = StringUtils.left(rawString, FIELD_ID_LENGTH);
        }
        // Everything after the prefix is the value, so "D7123" gives id "D7" and rawVal "123".
        String rawVal = StringUtils.substring(rawString, FIELD_ID_LENGTH);
        return new NcpdpField(prefix, rawVal, rawString);
    }

    /**
     * Schema is required for fixed length fields.
     */
    public static NcpdpField parseFixedLength(ElementSchema eltSchema, String rawString) {
        // Fixed-width fields have no id, so the whole slice is both the raw value and the raw
        // string.
        var field = new NcpdpField(null, rawString, rawString);
        field.updateFromSchema(eltSchema);
        field.isFixedWidth = true;
        return field;
    }

    private NcpdpField(String prefix, String rawVal, String rawString) {
        this.id = prefix;
        this.rawVal = rawVal;
        this.rawString = rawString;
    }

    private void updateFromSchema(ElementSchema schema) {
        this.name = schema.name();
        this.schema = schema;
        List<ParsingError> errors = new ArrayList<>();
        // Errors collected by the parser are only logged below, so parsing never fails the field.
        this.val = valueParser.parseValue(schema.toFieldMeta(), this.rawVal, errors);
        errors.forEach(error -> log.warn("NCPDP field {} '{}': {}", name, rawVal, error.message()));
    }

    public Elt toElt(EltSet eltSet) {
        var elt = Elt.fromSimpleVal(eltSet, name, val, null);
        elt.rawEdiString(rawVal);
        elt.ncpdpId(id);
        elt.isFixedWidth(isFixedWidth);
        if (schema != null) {
            // A field is flagged as currency only when its schema type is DECIMAL with a scale of
            // exactly 2.
            elt.isCurrency(schema.type() == EdiDataType.DECIMAL && schema.scale() == 2);
        }
        return elt;
    }
}
