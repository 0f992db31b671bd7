package hdi.edi.parser;

import lombok.experimental.UtilityClass;

/**
 * Element and segment name helpers.
 */
@UtilityClass
public class NameUtils {

    public static String cleanName(String name) {
        throw new UnsupportedOperationException("TODO #3");
    }

    public static String capitalize(String name) {
        throw new UnsupportedOperationException("TODO #3");
    }

    public static String fixupLegacyName(EdiSeg seg, String name) {
        throw new UnsupportedOperationException("TODO #3");
    }

    /**
     * The first value keeps the name; later ones get "_2", "_3", ...
     */
    public static String nameWithIndex(String name, int i) {
        return i <= 1 ? name : name + "_" + i;
    }
}
