package hdi.util;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class NumbersUtils {
    /**
     * Float arithmetic and new BigDecimal(float) keep the binary expansion: 1 of 3 gives
     * 33.333332061767578125. A zero total yields NaN or Infinity, which BigDecimal rejects, so the
     * result is zero.
     */
    public static BigDecimal calcPercentage(Number part, Number total) {
        log.debug("Calculating %%, total {}, part {}", total, part);
        float result = part.floatValue() * 100 / total.floatValue();
        BigDecimal bg;
        try {
            bg = new BigDecimal(result);
        } catch (NumberFormatException numberFormatException) {
            log.warn("Big decimal exception: {}, {}", part, total);
            bg = BigDecimal.ZERO;
        }
        return bg;
    }

    public static Number nullToZero(Number val) {
        if (val != null) return val;
        return BigDecimal.ZERO;
    }

    public static BigDecimal subtract(Number from, Number what) {
        BigDecimal fromBg = convertToBigDecimal(from);
        BigDecimal whatBg = convertToBigDecimal(what);
        return fromBg.subtract(whatBg);
    }

    /**
     * Null is zero. Doubles go through valueOf, so 0.1 stays 0.1. Types other than BigDecimal,
     * Integer, Long and Double throw IllegalArgumentException.
     */
    public static BigDecimal convertToBigDecimal(Number number) {
        if (number == null) {
            return BigDecimal.ZERO;
        }
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        } else if (number instanceof Integer) {
            return new BigDecimal((Integer) number);
        } else if (number instanceof Long) {
            return new BigDecimal((Long) number);
        } else if (number instanceof Double) {
            return BigDecimal.valueOf((Double) number);
        } else {
            throw new IllegalArgumentException("Don't know how to convert number of type " + number.getClass().getName());
        }
    }

    /**
     * toPlainString avoids exponent form: 100.00 becomes 100 with scale 0, not 1E+2, and 1.500
     * becomes 1.5.
     */
    public static BigDecimal removeTrailingZerosUpToDecimal(BigDecimal value) {
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }

    /**
     * Convert a numeric string to BigDecimal, considering the specified scale.
     * If a decimal point is present in the string, the value is interpreted as-is.
     * If no decimal point is present, the value is shifted according to the scale.
     *
     * @param numberString The numeric string to be converted.
     * @param scale        The expected decimal precision (number of decimal places).
     * @return A correctly scaled BigDecimal value.
     * @throws NumberFormatException if the input is not a valid number.
     * @throws IllegalArgumentException if the scale is negative.
     */
    public static BigDecimal convertToBigDecimalAccordingToScale(String numberString, int scale) {
        if (numberString == null || numberString.isEmpty()) {
            throw new IllegalArgumentException("Input string cannot be null or empty.");
        }
        if (scale < 0) {
            throw new IllegalArgumentException("Scale cannot be negative.");
        }
        BigDecimal value = new BigDecimal(numberString);
        // Only text without a dot is shifted: "1234" with scale 2 gives 12.34, "12.3" stays 12.3,
        // and "1E2" is shifted as well.
        if (!org.apache.commons.lang3.StringUtils.contains(numberString, ".")) {
            value = value.movePointLeft(scale);
        }
        return value;
    }
}
