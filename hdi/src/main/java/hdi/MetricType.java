package hdi;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Constructor arguments in order: title, fieldName, metricFieldName.
 */
@AllArgsConstructor()
@Getter
@Accessors(fluent = true)
public enum MetricType {
  NUMBER_OF_LINES("Number of Lines", FieldNames.LINE_COUNT, "lineCnt"),
  NUMBER_OF_CLAIMS("Number of Claims", FieldNames.COUNT, "claimCnt"),
  /**
   * Shares fieldName "count" with NUMBER_OF_CLAIMS.
   */
  NUMBER_OF_PAYMENTS("Number of Payments", FieldNames.COUNT, "paymentCnt"),
  /**
   * A null fieldName keeps this constant out of getActiveLabels and toLabels.
   */
  NUMBER_OF_PROVIDERS("Number of Providers", null, null),
  NUMBER_OF_SUBSCRIBERS("Number of Patients", null, null),
  BILLED("Charge Amt", FieldNames.TOTAL, "chargeAmt"),
  AVG_BILLED("Avg Charge Amt", FieldNames.AVG, "chargeAmtAvg"),
  MAX_BILLED("Max Charge Amt", FieldNames.MAX, "chargeAmtMax"),
  PAID("Paid Amt", FieldNames.TOTAL, "paymentAmt"),
  ADJUSTMENTS_TOTAL("Adjustment Amt", FieldNames.TOTAL, "adjustmentAmt"),
  AVG_PAID("Avg Paid Amt", FieldNames.AVG, "paymentAmtAvg"),
  NUMBER_OF_FILES("Number of files", null, null),
  TIME_FRAME("Service Dates", null, null),
  PERIOD("Period", FieldNames.PERIOD_NAME, "period");

  private final String title;
  private final String fieldName;
  private final String metricFieldName;

  /**
   * Titles in declaration order, for constants that have a fieldName.
   */
  public static List<String> getActiveLabels() {
    List<String> labels = new ArrayList<>();
    for (MetricType val : values()) {
      if (val.fieldName != null) {
        labels.add(val.title);
      }
    }
    return labels;
  }

  /**
   * Keeps the caller's order and any duplicates. A null element throws NullPointerException.
   */
  public static List<String> toLabels(List<MetricType> metricTypes) {
    List<String> labels = new ArrayList<>();
    for (MetricType val : metricTypes) {
      if (val.fieldName != null) {
        labels.add(val.title);
      }
    }
    return labels;
  }

  /**
   * Decided by the constant's name, not its fields. Renaming a NUMBER_OF_* constant changes the
   * result.
   */
  public boolean isCount() {
    return StringUtils.containsIgnoreCase(this.name(), "NUMBER");
  }

  /**
   * Case-insensitive match on title. Also finds constants excluded from the label lists. A null or
   * unknown label returns null.
   */
  public static MetricType findByLabel(String label) {
    for (MetricType val : values()) {
      if (StringUtils.equalsIgnoreCase(label, val.title)) {
        return val;
      }
    }
    return null;

  }


}
