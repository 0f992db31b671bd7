package hdi.ncpdp;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * NCPDP text helpers.
 */
@UtilityClass
public class NcpdpUtils {

    /**
     * NCPDP Telecommunication separators: field 0x1C, group 0x1D, segment 0x1E.
     */
    private static final String SEPARATOR_CHARS = "\u001C\u001D\u001E";
    /**
     * Unicode control pictures of the separators: U+241C, U+241D, U+241E.
     */
    private static final String SEPARATOR_ICONS = "\u241C\u241D\u241E";

    /**
     * Replaces the NCPDP separator control characters by their Unicode icons.
     */
    public static String replaceSeparatorsWithUnicodeIcons(String text) {
        return StringUtils.replaceChars(text, SEPARATOR_CHARS, SEPARATOR_ICONS);
    }
}
