package hdi.model.patientsubscriber;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 Payer Responsibility Sequence Number Code: the payer's place in the order of payers.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum PayerRespSequenceType implements EdiQualifier {
    PRIMARY("P", "Primary"),
    SECONDARY("S", "Secondary"),
    TERTIARY("T", "Tertiary"),
    PAYER_4("A", "Payer Responsibility Four"),
    PAYER_5("B", "Payer Responsibility Five"),
    PAYER_6("C", "Payer Responsibility Six"),
    PAYER_7("D", "Payer Responsibility Seven"),
    PAYER_8("E", "Payer Responsibility Eight"),
    PAYER_9("F", "Payer Responsibility Nine"),
    PAYER_10("G", "Payer Responsibility Ten"),
    PAYER_11("H", "Payer Responsibility Eleven"),
    UNKNOWN("U", "Unknown");

    /**
     * SBR01 (1138)
     */
    String ediValue;
    String desc;

    /**
     * Matches the EDI code ignoring case; an unknown or null code gives null.
     */
    public static PayerRespSequenceType fromEdi(String ediCode) {
        for (PayerRespSequenceType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }
}
