package hdi.edi.csv;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Per-list state of a conversion: the list's schema, the schema-level excluded and included field
 * patterns, the column prefix and the repeated fields.
 */
@Accessors(fluent = true)
public class ListConversionMeta {
    @Getter
    private final String name;
    private final ListConversionSchema listSchema;
    private final Set<String> excludedFields;
    private final Set<String> includedFields;
    /**
     * Column prefix; starts as the list schema's prefix
     */
    @Getter @Setter
    private String prefix;

    public ListConversionMeta(String name, ListConversionSchema listSchema, Set<String> excludedFields, Set<String> includedFields) {
        this.name = name;
        this.listSchema = listSchema;
        this.excludedFields = excludedFields;
        this.includedFields = includedFields;
        this.prefix = listSchema.prefix();
    }

    public boolean isExcluded(String path, boolean isHeaderMode) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public boolean isIncluded(String path, boolean isHeaderMode) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public boolean isRepeatedFirst(String path, boolean isHeaderMode) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public boolean isRepeatedAllRows(int indexInRepeatedValues) {
        throw new UnsupportedOperationException("TODO #6");
    }
}
