package hdi.edi.csv;

import hdi.util.GlobUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    /**
     * Glob decisions by column path; the same paths come up for every converted object
     */
    private final Map<String, Boolean> excludedByPath = new HashMap<>();
    private final Map<String, Boolean> includedByPath = new HashMap<>();
    private final Map<String, Boolean> repeatedByPath = new HashMap<>();
    /**
     * For each repeated field in the order the header met them: whether it repeats on every child
     * row. Indexes match CsvConversionResults.getRepeatedValues of this list.
     */
    private final List<Boolean> repeatedAllRows = new ArrayList<>();

    public ListConversionMeta(String name, ListConversionSchema listSchema, Set<String> excludedFields, Set<String> includedFields) {
        this.name = name;
        this.listSchema = listSchema;
        this.excludedFields = excludedFields;
        this.includedFields = includedFields;
        this.prefix = listSchema.prefix();
    }

    public boolean isExcluded(String path, boolean isHeaderMode) {
        return excludedByPath.computeIfAbsent(path, p -> matches(p, excludedFields));
    }

    /**
     * No included fields means every field
     */
    public boolean isIncluded(String path, boolean isHeaderMode) {
        return includedByPath.computeIfAbsent(path, p -> includedFields.isEmpty() || matches(p, includedFields));
    }

    /**
     * A field listed in repeatFields or repeatEachRow is copied into the first row of each child
     * list. The header pass records the order of the repeated fields for isRepeatedAllRows.
     */
    public boolean isRepeatedFirst(String path, boolean isHeaderMode) {
        boolean isRepeated = repeatedByPath.computeIfAbsent(path,
                p -> matches(p, listSchema.repeatFields()) || matches(p, listSchema.repeatEachRow()));
        if (isRepeated && isHeaderMode) {
            repeatedAllRows.add(matches(path, listSchema.repeatEachRow()));
        }
        return isRepeated;
    }

    public boolean isRepeatedAllRows(int indexInRepeatedValues) {
        return indexInRepeatedValues < repeatedAllRows.size() && repeatedAllRows.get(indexInRepeatedValues);
    }

    private static boolean matches(String path, Collection<String> patterns) {
        return GlobUtils.matchesOneOfPatterns(path, patterns);
    }
}
