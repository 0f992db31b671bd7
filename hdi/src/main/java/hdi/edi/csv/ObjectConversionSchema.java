package hdi.edi.csv;

import java.util.Set;
import java.util.TreeSet;

/**
 * Which fields (JSON keys) of a nested object are converted. No included fields means all fields.
 */
public class ObjectConversionSchema {
    /**
     * JSON keys, matched ignoring case
     */
    private final Set<String> includedFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public ObjectConversionSchema() {
    }

    /**
     * @param includedFieldsCsv comma-separated field keys, e.g. "code, modifiers"
     */
    public ObjectConversionSchema(String includedFieldsCsv) {
        includedFields.addAll(CsvUtils.stringListToSet(includedFieldsCsv));
    }

    public void addIncludedFields(String includedFieldsCsv) {
        includedFields.addAll(CsvUtils.stringListToSet(includedFieldsCsv));
    }

    public boolean isFieldIncluded(String jsonKey) {
        return includedFields.isEmpty() || includedFields.contains(jsonKey);
    }

    /**
     * Object schemas only list included fields, so no field is excluded at this level; column
     * exclusions are applied by path in ListConversionMeta.
     */
    public boolean isFieldExcluded(String jsonKey) {
        return false;
    }
}
