package hdi.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds display text. Blank parts are left out together with their separators.
 */
public class FormattingUtils {

    private static final DateTimeFormatter DATE_TIME_SHORT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String CATEGORIES_PATH_SEPARATOR = " > ";

    /**
     * s + sep + val. A blank val gives s, a blank s gives val.
     */
    public static String concat(String s, String val, String sep) {
        if (StringUtils.isBlank(val)) {
            return s;
        }
        if (StringUtils.isBlank(s)) {
            return val;
        }
        return s + sep + val;
    }

    /**
     * s + prefix + val + suffix, e.g. "Smith" and "Self" with " (" and ")" give "Smith (Self)". A blank
     * val gives s; a blank s gives the rest without leading whitespace.
     */
    public static String concat(String s, String val, String prefix, String suffix) {
        if (StringUtils.isBlank(val)) {
            return s;
        }
        String decorated = StringUtils.defaultString(prefix) + val + StringUtils.defaultString(suffix);
        if (StringUtils.isBlank(s)) {
            return StringUtils.stripStart(decorated, null);
        }
        return s + decorated;
    }

    /**
     * "code - desc", or whichever of the two is not blank; null when both are blank.
     */
    public static String formatCodeDesc(String code, String desc) {
        return StringUtils.stripToNull(concat(StringUtils.stripToNull(code), StringUtils.stripToNull(desc), " - "));
    }

    /**
     * The levels joined with " > ", blank ones left out.
     */
    public static String formatCategoriesPath(List<String> levels) {
        if (levels == null) {
            return null;
        }
        return levels.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(CATEGORIES_PATH_SEPARATOR));
    }

    /**
     * yyyy-MM-dd HH:mm, or null for null.
     */
    public static String formatDateTimeShort(LocalDateTime dateTime) {
        return dateTime == null ? null : dateTime.format(DATE_TIME_SHORT);
    }
}
