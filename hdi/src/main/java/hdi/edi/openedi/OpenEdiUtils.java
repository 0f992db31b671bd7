package hdi.edi.openedi;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Name helpers for OpenEDI schemas.
 */
@UtilityClass
public class OpenEdiUtils {

  /**
   * Property names may end with the position after an underscore, e.g.
   * "ReferenceIdentificationQualifier_01": the EDI name is the part before it. Other names are
   * kept.
   */
  public static String nodeNameToEdiNameBeforePrefix(String nodeName) {
    String suffix = StringUtils.substringAfterLast(nodeName, "_");
    if (StringUtils.isNumeric(suffix)) {
      return StringUtils.substringBeforeLast(nodeName, "_");
    }
    return nodeName;
  }

  /**
   * Makes a snake_case name: "ReferenceIdentificationQualifier" → "reference_identification_qualifier",
   * "Product/Service ID" → "product_service_id". Punctuation and spaces become one underscore;
   * names without lower-case letters (ids such as "REF01") keep their case.
   */
  public static String fixUpName(String name) {
    if (name == null) {
      return null;
    }
    String fixedName = StringUtils.strip(name.replaceAll("[^A-Za-z0-9]+", "_"), "_");
    if (StringUtils.isAllUpperCase(fixedName.replaceAll("[^A-Za-z]", ""))) {
      return fixedName;
    }
    return fixedName
        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
        .toLowerCase();
  }
}
