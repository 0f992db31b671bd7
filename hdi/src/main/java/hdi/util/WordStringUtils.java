/*
 * Helpers for building message text: choosing singular or plural forms by count, capitalizing,
 * building lists without blank items, turning Y into Yes, splitting comma lists, and counting a
 * character at the start of a string.
 */
package hdi.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WordStringUtils {
    public static String pluralize(String word, long count) {
        // Any count other than 1 adds "s", so 0 gives "files".
        if (count == 1) {
            return word;
        } else {
            return word + "s";
        }
    }

    public static String capitalize(String s) {
        // Lowercasing first means "hELLO" becomes "Hello".
        return StringUtils.capitalize(StringUtils.toRootLowerCase(s));
    }

    public static String singularize(String word, Number count) {
        // Only a count whose intValue is 1 drops a trailing "s", for example ("files", 1) gives
        // "file".
        if (count == null || count.intValue() != 1) {
            return word;
        }
        if (StringUtils.endsWithIgnoreCase(word, "s")) {
            return StringUtils.removeEndIgnoreCase(word, "s");
        }
        return word;
    }

    /**
     * Create a list and skip empty words
     */
    public static List<String> createList(String ... items) {
        List<String> l = new ArrayList<>();
        for (String i: items) {
            // Null and all-whitespace items are skipped, but kept items are added unstripped.
            if (StringUtils.stripToNull(i) != null) {
                l.add(i);
            }
        }
        return l;
    }

    /**
     * Transform Y/N to Yes/No
     */
    public static String decodeYN(String yn) {
        if (StringUtils.equalsIgnoreCase("Y", yn)) {
            return "Yes";
        }
        // Any input but a case-insensitive Y, null included, gives "No".
        return "No";
    }

    public static List<String> listStringToList(String patternString) {
        List<String> patternList = List.of(StringUtils.splitByWholeSeparator(patternString, ","));
        // Each piece is stripped, so "a, b ,c" gives [a, b, c].
        return patternList.stream().map(StringUtils::strip).toList();
    }

    public static int countNumberOfCharInWhitespace(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char curChar = s.charAt(i);
            if (curChar == c) {
                count++;
            }

            // The first non-whitespace character is checked before stopping, so it counts too when
            // it equals c; for example "  x" with 'x' gives 1.
            if (!Character.isWhitespace(curChar)) {
                break;
            }
        }
        return count;
    }
}
