package hdi;

/**
 * Base of the program's unchecked exceptions. The message may hold %s placeholders; it is
 * formatted with String.format only when args are given, so a message without args is kept as is.
 */
public class GeneralException extends RuntimeException {

  public GeneralException(String msg, Object... args) {
    super(formatMessage(msg, args));
  }

  public GeneralException(String msg, Throwable e, Object... args) {
    super(formatMessage(msg, args), e);
  }

  private static String formatMessage(String msg, Object... args) {
    if (args == null || args.length == 0) {
      return msg;
    }
    return String.format(msg, args);
  }
}
