package hdi.edi.csv;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which fields (JSON keys) of a nested object are converted. No included fields means all fields.
 */
public class ObjectConversionSchema {
    private final Set<String> includedFields = new LinkedHashSet<>();

    public ObjectConversionSchema() {
    }

    /**
     * @param includedFieldsCsv comma-separated field keys, e.g. "code, modifiers"
     */
    public ObjectConversionSchema(String includedFieldsCsv) {
        includedFields.addAll(CsvUtils.stringListToSet(includedFieldsCsv));
    }

    public void addIncludedFields(String includedFieldsCsv) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public boolean isFieldIncluded(String jsonKey) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public boolean isFieldExcluded(String jsonKey) {
        throw new UnsupportedOperationException("TODO #6");
    }
}
