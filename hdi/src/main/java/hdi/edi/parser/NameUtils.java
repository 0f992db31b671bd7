package hdi.edi.parser;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Element and segment name helpers.
 */
@UtilityClass
public class NameUtils {
    private static final Pattern NON_NAME_CHARS = Pattern.compile("[^\\p{Alnum}#]+");

    /**
     * Trimmed, with every run of characters other than letters, digits and '#' turned into one
     * "_" ("Postal Zone/ZIP Code" gives "Postal_Zone_ZIP_Code"); the case is kept. Null stays null.
     */
    public static String cleanName(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = NON_NAME_CHARS.matcher(name.strip()).replaceAll("_");
        return StringUtils.strip(cleaned, "_");
    }

    /**
     * "billing_provider_name" gives "Billing Provider Name"; the rest of each word keeps its case.
     */
    public static String capitalize(String name) {
        if (name == null) {
            return null;
        }
        String[] words = StringUtils.split(name, '_');
        for (int i = 0; i < words.length; i++) {
            words[i] = StringUtils.capitalize(words[i]);
        }
        return String.join(" ", words);
    }

    /**
     * The legacy parser already gives loop- and qualifier-specific names, so a name is kept as it
     * is; a missing one becomes the segment id.
     */
    public static String fixupLegacyName(EdiSeg seg, String name) {
        if (StringUtils.isBlank(name) && seg != null) {
            return seg.typeAsString();
        }
        return name;
    }

    /**
     * The first value keeps the name; later ones get "_2", "_3", ...
     */
    public static String nameWithIndex(String name, int i) {
        return i <= 1 ? name : name + "_" + i;
    }
}
