package hdi.edi.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Rows produced from one JSON object: the root ("Main") row, the rows of each ROWS list and the
 * values repeated from a parent list into its child rows.
 */
@Accessors(fluent = true)
public class CsvConversionResults {
    /**
     * The "Main" row
     */
    @Getter
    private final List<Object> rootValues = new ArrayList<>();
    /**
     * Rows of each ROWS list, in the order the lists were first met
     */
    private final Map<String, List<List<Object>>> rowsByList = new LinkedHashMap<>();
    private final Map<String, List<Object>> repeatedValuesByList = new HashMap<>();

    public void add(String listName, List<Object> row) {
        rowsByList.computeIfAbsent(listName, k -> new ArrayList<>()).add(row);
    }

    public void addRepeatedField(String listName, Object val) {
        repeatedValuesByList.computeIfAbsent(listName, k -> new ArrayList<>()).add(val);
    }

    /**
     * Never null
     */
    public List<Object> getRepeatedValues(String listName) {
        return repeatedValuesByList.getOrDefault(listName, List.of());
    }

    public void clearRepeatedValues(String listName) {
        repeatedValuesByList.remove(listName);
    }

    /**
     * "Main" and the first row of each list, by list name
     */
    public Map<String, List<Object>> getTopRows() {
        Map<String, List<Object>> topRows = new LinkedHashMap<>();
        topRows.put(ConversionSchema.HEADER_LIST_NAME, rootValues);
        rowsByList.forEach((listName, rows) -> topRows.put(listName, rows.get(0)));
        return topRows;
    }

    /**
     * "Main" with its single row and all rows of each list, by list name
     */
    public Map<String, List<List<Object>>> getLists() {
        Map<String, List<List<Object>>> lists = new LinkedHashMap<>();
        lists.put(ConversionSchema.HEADER_LIST_NAME, List.of(rootValues));
        lists.putAll(rowsByList);
        return lists;
    }
}
