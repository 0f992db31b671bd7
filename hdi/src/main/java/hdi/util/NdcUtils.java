package hdi.util;

import org.apache.commons.lang3.StringUtils;

/**
 * National Drug Code helpers. An NDC is labeler-product-package; claims carry it as 11 digits in
 * 5-4-2 form.
 */
public class NdcUtils {

    /**
     * The product part (labeler and product) in 5-4 form: "12345678901" or "12345-6789-01" give
     * "12345-6789". Dashed 10-digit forms (4-4-2, 5-3-2, 5-4-1) are zero-padded to 5-4. Anything
     * else is returned unchanged.
     */
    public static String productNdcTo54(String ndc) {
        String s = StringUtils.strip(ndc);
        if (StringUtils.isEmpty(s)) {
            return ndc;
        }
        if (s.length() == 11 && StringUtils.isNumeric(s)) {
            return s.substring(0, 5) + "-" + s.substring(5, 9);
        }
        String[] parts = StringUtils.splitPreserveAllTokens(s, '-');
        if (parts.length == 3 && StringUtils.isNumeric(parts[0]) && StringUtils.isNumeric(parts[1])
                && StringUtils.isNumeric(parts[2]) && parts[0].length() <= 5 && parts[1].length() <= 4
                && parts[2].length() <= 2 && (parts[0].length() + parts[1].length() + parts[2].length()) >= 10) {
            return StringUtils.leftPad(parts[0], 5, '0') + "-" + StringUtils.leftPad(parts[1], 4, '0');
        }
        return ndc;
    }
}
