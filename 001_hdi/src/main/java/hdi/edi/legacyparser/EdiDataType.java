package hdi.edi.legacyparser;

/**
 * Data type of an element in a schema.
 */
public enum EdiDataType {
    STRING,
    NUMERIC,
    DECIMAL,
    ENUM,
    COMPOSITE;

    public static EdiDataType fromOpenIdFormat(String format) {
        throw new UnsupportedOperationException("TODO #8");
    }

    /**
     * The number of implied decimals in the format, or null when it has none.
     */
    public static Integer extractScale(String format) {
        throw new UnsupportedOperationException("TODO #8");
    }
}
