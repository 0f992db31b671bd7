/*
 * Maps two-letter EDI contact qualifiers to kinds of contact, with UNKNOWN as the fallback label.
 */
package hdi.model.orgperson;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Type of phone or other contact number or point
 */
@Accessors(fluent = true)
@RequiredArgsConstructor
@Getter
public enum ContactType {
    PHONE("TE", "Telephone"),
    EXTENSION("EX", "Extension"),
    EMAIL("EM", "Email"),
    FAX("FX", "Fax"),
    URL("UR", "URL"),
    UNKNOWN("XX", "Contact");

    private final String code;
    private final String desc;

    public String ediValue() {
        return code;
    }

    /**
     * The match on code is exact and case-sensitive; a null or unlisted code such as "te" returns
     * null, not UNKNOWN.
     */
    public static ContactType fromEdi(String ediCode) {
        for (ContactType v : values())
            if (v.code.equals(ediCode)) {
                return v;
            }
        return null;
    }
}
