package hdi.edi.qualifier;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Date Time Period Format Qualifier (X12 1250), e.g. DTP02. It tells how the next element's value
 * is parsed. Other 1250 codes are not listed, so their values stay plain strings.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum DateFormatType implements EdiQualifier {
    DATE("D8", "Date Expressed in Format CCYYMMDD"),
    DATE_PERIOD("RD8", "Range of Dates Expressed in Format CCYYMMDD-CCYYMMDD"),
    DATE_TIME("DT", "Date and Time Expressed in Format CCYYMMDDHHMM"),
    TIME("TM", "Time Expressed in Format HHMM");

    /**
     * 1250 code
     */
    final String ediValue;
    /**
     * Description
     */
    final String desc;

    /**
     * Case-insensitive match on the code; null or unknown codes give null.
     */
    public static DateFormatType fromEdi(String ediCode) {
        for (DateFormatType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }
}
