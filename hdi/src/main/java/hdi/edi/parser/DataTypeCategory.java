package hdi.edi.parser;

/**
 * Broad category of a {@link DataType}.
 */
public enum DataTypeCategory {
    STRING,
    NUM_DECIMAL,
    DATE_OR_TIME_OR_PERIOD,
    OTHER,
    COMPLEX
}
