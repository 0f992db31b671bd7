package hdi.ncpdp;

import lombok.experimental.UtilityClass;

/**
 * NCPDP text helpers.
 */
@UtilityClass
public class NcpdpUtils {

    /**
     * Replaces the NCPDP separator control characters by their Unicode icons.
     */
    public static String replaceSeparatorsWithUnicodeIcons(String text) {
        throw new UnsupportedOperationException("TODO #8");
    }
}
