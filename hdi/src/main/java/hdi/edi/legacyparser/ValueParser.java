package hdi.edi.legacyparser;

import hdi.edi.openedi.InputStandardType;
import hdi.edi.parserhelper.ParsingError;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Types raw values by their {@link FieldMeta}.
 */
public class ValueParser {
    /**
     * NCPDP signed numbers carry the sign and last digit in the last character ("overpunch"):
     * '{', 'A'..'I' are +0..+9, '}', 'J'..'R' are -0..-9.
     */
    private static final String POSITIVE_OVERPUNCH = "{ABCDEFGHI";
    private static final String NEGATIVE_OVERPUNCH = "}JKLMNOPQR";

    /**
     * Errors are appended to the given list.
     * Strings, enums and composites keep the raw value. Numbers: NUMERIC without scale gives an
     * Integer (a BigDecimal when too long), NUMERIC and DECIMAL with a scale give a BigDecimal with
     * that many implied decimals, DECIMAL without scale is read with its own decimal point. A blank
     * number gives null; a value that is not a number is reported and returned raw.
     */
    public Object parseValue(FieldMeta fieldMeta, String rawVal, List<ParsingError> errors) {
        EdiDataType type = fieldMeta.type();
        if (rawVal == null || (type != EdiDataType.NUMERIC && type != EdiDataType.DECIMAL)) {
            return rawVal;
        }
        String numStr = StringUtils.strip(rawVal);
        if (numStr.isEmpty()) {
            return null;
        }
        Integer scale = fieldMeta.scale();
        try {
            if (type == EdiDataType.DECIMAL && scale == null) {
                return new BigDecimal(numStr);
            }
            if (fieldMeta.inputStandardType() == InputStandardType.NCPDP) {
                numStr = decodeOverpunch(numStr);
            }
            BigInteger unscaled = new BigInteger(numStr);
            if (scale == null || scale == 0) {
                return unscaled.bitLength() < Integer.SIZE ? unscaled.intValue() : new BigDecimal(unscaled);
            }
            return new BigDecimal(unscaled, scale);
        } catch (NumberFormatException e) {
            errors.add(new ParsingError(String.format("Invalid %s value '%s' for %s", type, rawVal, fieldMeta.name())));
            return rawVal;
        }
    }

    private static String decodeOverpunch(String numStr) {
        char last = numStr.charAt(numStr.length() - 1);
        String head = numStr.substring(0, numStr.length() - 1);
        int digit = POSITIVE_OVERPUNCH.indexOf(last);
        if (digit >= 0) {
            return head + digit;
        }
        digit = NEGATIVE_OVERPUNCH.indexOf(last);
        if (digit >= 0) {
            return "-" + head + digit;
        }
        return numStr;
    }
}
