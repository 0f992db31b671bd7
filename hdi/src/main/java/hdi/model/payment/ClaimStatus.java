/*
 * Enumerates claim status codes, each pairing an EDI code with a description. fromEdi resolves
 * codes read from EDI input. The nested FromBson and ToBson converters let Spring Data store a
 * status by its Java constant name instead of its EDI code, and read it back the same way.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum ClaimStatus implements EdiQualifier {

    PRIMARY("1", "Processed as Primary"),
    SECONDARY("2", "Processed as Secondary"),
    TERTIARY("3", "Processed as Tertiary"),
    DENIED("4", "Denied"),
    PRIMARY_FORWARDED("19", "Processed as Primary, Forwarded to Additional Payers"),
    SECONDARY_FORWARDED("20", "Processed as Secondary, Forwarded to Additional Payers"),
    TERTIARY_FORWARDED("21", "Processed as Tertiary, Forwarded to Additional Payers"),
    REVERSAL("22", "Reversal of Previous Payment"),
    NOT_OUR_CLAIM("23", "Not Our Claim"),
    PREDETERMINATION_NO_PAYMENT("25", "Predetermination Pricing Only - No Payment");

    private final String ediValue;
    private final String desc;

    public static ClaimStatus fromEdi(String ediCode) {
        for (ClaimStatus v : values()) {
            // The comparison ignores case, and a null or unrecognized code yields null, so callers
            // must handle a missing status.
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, ClaimStatus> {
        @Override
        public ClaimStatus convert(@NotNull String s) {
            // This matches the constant name ignoring case, so "denied" gives DENIED. An EDI code
            // such as "4" is not recognized here and gives null.
            return EnumUtils.getEnumIgnoreCase(ClaimStatus.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<ClaimStatus, String> {
        @Override
        public String convert(ClaimStatus enm) {
            // This writes the name, for example REVERSAL rather than "22", which is the form
            // FromBson expects when reading the value back.
            return enm.name();
        }
    }
}
