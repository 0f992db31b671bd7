package hdi.edi.parser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.experimental.UtilityClass;

@UtilityClass
public class EdiDateUtils {
  /**
   * Twelve digits: year, month, day, hour, minute, with no seconds.
   */
  public static DateTimeFormatter EDI_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
  public static DateTimeFormatter EDI_TIME_FORMAT = DateTimeFormatter.ofPattern("HHmm");

  /**
   * Converts Edi date String in the format, {@code yyyyMMdd} to java Local Date instance
   *
   * @param dtStr String date in edi format
   * @return a LocalDate instance for the date String
   */
  public static LocalDate localDateFromStr(String dtStr) {
    // BASIC_ISO_DATE expects eight digits, yyyyMMdd.
    return LocalDate.parse(dtStr, DateTimeFormatter.BASIC_ISO_DATE);
  }

  /**
   * Converts Edi time String in the format, {@code HHmm} to java Local Time instance
   *
   * @param dtStr String time in edi format
   * @return a LocalTime object for the time String
   */
  public static LocalTime localTimeFromStr(String dtStr) {
    return LocalTime.parse(dtStr, EDI_TIME_FORMAT);
  }

  // Falls back to a plain date at start of day when no time part is present
  public LocalDateTime localDateTimeFromStr(String dtStr) {
    LocalDateTime dt;
    try {
      dt = LocalDateTime.parse(dtStr, EDI_DATE_TIME_FORMAT);
    } catch (DateTimeParseException parseException) {
      LocalDate d = localDateFromStr(dtStr);
      dt = d.atStartOfDay();
    }
    return dt;
  }
}
