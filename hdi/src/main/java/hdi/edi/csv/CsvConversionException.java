package hdi.edi.csv;

import hdi.GeneralException;

/**
 * An error in the CSV conversion setup, such as a missing schema or schema file.
 */
public class CsvConversionException extends GeneralException {

    public CsvConversionException(String msg, Object... args) {
        super(msg, args);
    }
}
