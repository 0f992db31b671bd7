/*
 * Maps the EDI account-number qualifier code to an enum constant; demand deposit is the only code
 * defined, and incoming codes are resolved through fromEdi.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum AccountNumberQualifier implements EdiQualifier {

    DEMAND_DEPOSIT("DA", "Demand deposit");

    private final String ediValue;
    private final String desc;

    public static AccountNumberQualifier fromEdi(String ediCode) {
        for (AccountNumberQualifier v : values()) {
            // Matching ignores case, so "da" also resolves to DEMAND_DEPOSIT; a null or unknown
            // code gets through the loop and yields null.
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }
}
