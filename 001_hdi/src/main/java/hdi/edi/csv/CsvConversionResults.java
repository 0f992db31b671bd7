package hdi.edi.csv;

import java.util.ArrayList;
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

    public void add(String listName, List<Object> row) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public void addRepeatedField(String listName, Object val) {
        throw new UnsupportedOperationException("TODO #6");
    }

    /**
     * Never null
     */
    public List<Object> getRepeatedValues(String listName) {
        throw new UnsupportedOperationException("TODO #6");
    }

    public void clearRepeatedValues(String listName) {
        throw new UnsupportedOperationException("TODO #6");
    }

    /**
     * "Main" and the first row of each list, by list name
     */
    public Map<String, List<Object>> getTopRows() {
        throw new UnsupportedOperationException("TODO #6");
    }

    /**
     * "Main" with its single row and all rows of each list, by list name
     */
    public Map<String, List<List<Object>>> getLists() {
        throw new UnsupportedOperationException("TODO #6");
    }
}
