package hdi.edi.legacyparser;

import hdi.edi.parserhelper.ParsingError;

import java.util.List;

/**
 * Types raw values by their {@link FieldMeta}.
 */
public class ValueParser {

    /**
     * Errors are appended to the given list.
     */
    public Object parseValue(FieldMeta fieldMeta, String rawVal, List<ParsingError> errors) {
        throw new UnsupportedOperationException("TODO #8");
    }
}
