package hdi.edi.openedi;

import lombok.experimental.UtilityClass;

/**
 * Name helpers for OpenEDI schemas.
 */
@UtilityClass
public class OpenEdiUtils {

  public static String nodeNameToEdiNameBeforePrefix(String nodeName) {
    throw new UnsupportedOperationException("TODO #8");
  }

  public static String fixUpName(String name) {
    throw new UnsupportedOperationException("TODO #8");
  }
}
