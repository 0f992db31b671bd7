package hdi.edi.parser;

import static hdi.edi.parser.DataTypeCategory.COMPLEX;
import static hdi.edi.parser.DataTypeCategory.DATE_OR_TIME_OR_PERIOD;
import static hdi.edi.parser.DataTypeCategory.NUM_DECIMAL;
import static hdi.edi.parser.DataTypeCategory.OTHER;
import static hdi.edi.parser.DataTypeCategory.STRING;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Data type of EDI elements, each belonging to a {@link DataTypeCategory}.
 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum DataType {
  /**
   * String type
   */
  STR(STRING),
  /**
   * 32-bit Float
   *
   */
  FLOAT(NUM_DECIMAL),
  /**
   * 64-bit Float
   *
   */
  DOUBLE(NUM_DECIMAL),
  /**
   * Date type with no time info
   */
  DATE(DATE_OR_TIME_OR_PERIOD),
  /**
   * Date type with time info
   */
  DATE_TIME(DATE_OR_TIME_OR_PERIOD),
  /**
   * Time type
   */
  TIME(DATE_OR_TIME_OR_PERIOD),
  /**
   * Object that does not fit other data types
   */
  OBJ(OTHER),
  /**
   * BigDecimal type
   */
  BIG_DEC(NUM_DECIMAL),
  /**
   * Integer type
   */
  INT(OTHER),

  DATE_INTERVAL(DATE_OR_TIME_OR_PERIOD),
  /**
   * Element set type for composites
   */
  ELT_SET(COMPLEX),
  /**
   * List of data type elements
   *
   * @see List
   */
  LIST(COMPLEX),
  /**
   * Qualifier type
   */
  QUALIFIER(OTHER),
  CODE_ENTITY(OTHER),
  CODE_ENTITY_LIST(OTHER),
  ;

  private final DataTypeCategory category;

  /**
   * INT counts as numeric even though its category is OTHER, so the category alone cannot be used
   * to test for numbers.
   */
  boolean isNumeric() {
    return this == FLOAT || this == DOUBLE || this == BIG_DEC || this == INT;
  }

  /**
   * Case-insensitive match on the constant name, e.g. "big_dec" gives BIG_DEC. Unknown or null
   * input returns null.
   */
  public static DataType fromString(String s) {
    for (DataType type : DataType.values()) {
      if (StringUtils.equalsIgnoreCase(type.name(), s)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Only wrapper and exact classes match: int.class and ArrayList.class fall through to OBJ. Float
   * and Double map to BIG_DEC, not to FLOAT or DOUBLE. A null class throws at isEnum().
   */
  public static DataType fromClass(Class<?> clazz) {
    if (clazz == String.class) {
      return STR;
    } else if (clazz == Float.class || clazz == Double.class || clazz == BigDecimal.class) {
      return BIG_DEC;
    } else if (clazz == Integer.class) {
      return INT;
    } else if (clazz == LocalDate.class) {
      return DATE;
    } else if (clazz == LocalDateTime.class) {
      return DATE_TIME;
    } else if (clazz == LocalTime.class) {
      return TIME;
    } else if (clazz == List.class) {
      return LIST;
    } else if (clazz.isEnum()) {
      return STR;
    } else {
      return DataType.OBJ;
    }
  }
}
