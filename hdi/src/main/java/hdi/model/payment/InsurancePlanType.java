/*
 * Enumerates insurance plan types, each pairing an EDI code with a description. fromEdi resolves
 * codes parsed from EDI input to constants. The nested FromBson and ToBson converters let Spring
 * Data persist a plan type by its Java constant name rather than its EDI code. Reading and writing
 * therefore use different keys, EDI codes at the EDI boundary and names in storage.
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

/**
 * <p>Useful codes:</p>
 * <ul>
 *     <li>{@link #PPO} - Preferred Provider Organization (PPO)</li>
 *     <li>{@link #POS} - Point of Service (POS)</li>
 *     <li>{@link #EPO} - Exclusive Provider Organization (EPO)</li>
 *     <li>{@link #INDEMNITY_INSURANCE} - Indemnity Insurance</li>
 *     <li>{@link #HMO_MEDICARE} - Health Maintenance Organization (HMO) Medicare Risk</li>
 *     <li>{@link #HMO} - Health Maintenance Organization (HMO)</li>
 * </ul>
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum InsurancePlanType implements EdiQualifier {

    /**
     * EDI codes mix digits and letters, for example "11" and "BL", so they are matched as strings
     * and never parsed as numbers.
     */
    OTHER_NON_FEDERAL("11", "Other Non-Federal Programs"),
    BCBS("BL", "Blue Cross/Blue Shield"),
    COMMERCIAL("CI", "Commercial Insurance Co."),
    PPO("12", "Preferred Provider Organization (PPO)"),
    POS("13", "Point of Service (POS)"),
    EPO("14", "Exclusive Provider Organization (EPO)"),
    INDEMNITY_INSURANCE("15", "Indemnity Insurance"),
    HMO_MEDICARE("16", "Health Maintenance Organization (HMO) Medicare Risk"),
    HMO("HM", "Health Maintenance Organization (HMO)"),
    MEDICARE_A("MA", "Medicare Plan A"),
    MEDICARE_B("MB", "Medicare Plan B"),
    MEDICAID("MC", "Medicaid"),
    MUTUALLY_DEFINED("ZZ", "Mutually Defined");

    private final String ediValue;
    private final String desc;

    public static InsurancePlanType fromEdi(String ediCode) {
        // This is a linear scan in declaration order with a case-insensitive match, so "hm"
        // resolves to HMO. A null or unknown code returns null rather than throwing.
        for (InsurancePlanType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, InsurancePlanType> {
        @Override
        public InsurancePlanType convert(@NotNull String s) {
            // This looks up the constant name ignoring case, so "medicaid" gives MEDICAID. A
            // stored EDI code such as "MC" would not match any name and gives null.
            return EnumUtils.getEnumIgnoreCase(InsurancePlanType.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<InsurancePlanType, String> {
        @Override
        public String convert(InsurancePlanType enm) {
            // The name is written rather than ediValue, so stored data keeps round-tripping
            // through FromBson as long as constant names stay unchanged.
            return enm.name();
        }
    }
}
