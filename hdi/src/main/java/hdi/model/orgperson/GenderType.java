package hdi.model.orgperson;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 Gender Code, used in DMG.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum GenderType implements EdiQualifier {
    FEMALE("F", "Female"),
    MALE("M", "Male"),
    UNKNOWN("U", "Unknown");

    /**
     * DMG03 (1068)
     */
    String ediValue;
    String desc;

    /**
     * Matches the EDI code ignoring case; an unknown or null code gives null.
     */
    public static GenderType fromEdi(String ediCode) {
        for (GenderType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }
}
