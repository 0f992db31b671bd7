package hdi.util;

import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;

/**
 * Glob matching with '*' (any characters) and '?' (one character), ignoring case.
 */
public class GlobUtils {

    /**
     * False for a null string or no patterns. Patterns are stripped; null patterns are skipped.
     * Example: "BillingProviderGender" matches "*provider*gender*".
     */
    public static boolean matchesOneOfPatterns(String s, Collection<String> patterns) {
        if (s == null || patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (pattern != null && FilenameUtils.wildcardMatch(s, StringUtils.strip(pattern), IOCase.INSENSITIVE)) {
                return true;
            }
        }
        return false;
    }
}
