package hdi.edi.legacyparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data type of an element in a schema.
 */
public enum EdiDataType {
    STRING,
    NUMERIC,
    DECIMAL,
    ENUM,
    COMPOSITE;

    /**
     * Schema formats: an optional standard prefix ("X12_", "TELCO_"), a type code and optional digits
     * for the implied decimals, e.g. "X12_AN", "X12_N2", "X12_R", "TELCO_N3", "TELCO_D2".
     */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("(?:[A-Za-z0-9]+_)?([A-Za-z]+)(\\d*)");

    /**
     * N is an integer with implied decimals, R and D (NCPDP dollar amount) are decimals; every other
     * format (AN, ID, DT, TM, B, none) is a string.
     */
    public static EdiDataType fromOpenEdiFormat(String format) {
        Matcher matcher = matchFormat(format);
        if (matcher == null) {
            return STRING;
        }
        return switch (matcher.group(1).toUpperCase()) {
            case "N" -> NUMERIC;
            case "R", "D" -> DECIMAL;
            default -> STRING;
        };
    }

    /**
     * The number of implied decimals in the format, or null when it has none.
     */
    public static Integer extractScale(String format) {
        Matcher matcher = matchFormat(format);
        if (matcher == null || matcher.group(2).isEmpty()) {
            return null;
        }
        return Integer.valueOf(matcher.group(2));
    }

    private static Matcher matchFormat(String format) {
        if (format == null) {
            return null;
        }
        Matcher matcher = FORMAT_PATTERN.matcher(format.trim());
        return matcher.matches() ? matcher : null;
    }
}
