package hdi.edi.csv;

/**
 * How a JSON list becomes CSV: its own rows (a separate list/file) or repeated column groups in
 * the parent row.
 */
public enum ListConversionStrategy {
    ROWS,
    COLUMNS
}
