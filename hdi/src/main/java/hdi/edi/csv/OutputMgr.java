package hdi.edi.csv;

import java.io.Closeable;
import java.util.List;

/**
 * Destination of the CSV rows, by list name (CSV files or writer, Excel sheets).
 */
public interface OutputMgr extends Closeable {

    void writeRow(String listName, List<Object> row);

    default void writeRows(String listName, List<List<Object>> rows) {
        for (List<Object> row : rows) {
            writeRow(listName, row);
        }
    }
}
