package hdi.edi.csv;

/**
 * This interface defines the number of expected columns for each transaction
 * type.
 */
public interface CsvExpectedResults {
    /**
     * These are fixed column counts per output. The payment lines output is also expected to
     * produce 8 rows.
     */
    int EXPECTED_COLUMNS_FOR_PAYMENT_LINES = 72;
    int EXPECTED_ROWS_FOR_PAYMENT_LINES = 8;
    int EXPECTED_COLUMNS_FOR_PAYMENT_MAIN = 139;
    int EXPECTED_COLUMNS_FOR_PAYMENT_SINGLE = 208;

    int EXPECTED_COLUMNS_FOR_PROF_MAIN = 231;
    int EXPECTED_COLUMNS_FOR_PROF_LINES = 123;
    int EXPECTED_COLUMNS_FOR_PROF_SINGLE = 352;
}
