package hdi.edi.parser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Test helper: runs the steps of {@link EdiParser#parse(int)} that follow the license check (no
 * license ships, so the public parse calls are always refused). The parser is created by the
 * caller the way EdiFileConverter creates it.
 */
public final class ParserBehindLicense {
  private ParserBehindLicense() {
  }

  public static File sample(String name) {
    return new File("src/test/resources/edi/" + name);
  }

  /**
   * Same as {@link EdiParser#parse(int)} after the license check
   */
  public static EdiParsingResults parse(EdiParser parser, int batchSize) {
    invoke(parser, "initLegacyParser", new Class<?>[0]);
    if (isSplitMode(parser)) {
      return (EdiParsingResults) invoke(parser, "parseBatchOfClaimsOrPayments", new Class<?>[]{int.class}, batchSize);
    }
    return (EdiParsingResults) invoke(parser, "parseBatchOfTransactions", new Class<?>[]{int.class, boolean.class}, batchSize, true);
  }

  /**
   * Same as {@link EdiParser#parseAll()} after the license check
   */
  public static EdiParsingResults parseAll(EdiParser parser) {
    invoke(parser, "initLegacyParser", new Class<?>[0]);
    return (EdiParsingResults) invoke(parser, "parseBatchOfTransactions", new Class<?>[]{int.class, boolean.class}, -1, false);
  }

  private static boolean isSplitMode(EdiParser parser) {
    try {
      var field = EdiParser.class.getDeclaredField("isSplitMode");
      field.setAccessible(true);
      return field.getBoolean(parser);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object invoke(EdiParser parser, String name, Class<?>[] types, Object... args) {
    try {
      Method method = EdiParser.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(parser, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException runtimeException) {
        throw runtimeException;
      }
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
