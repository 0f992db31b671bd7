package hdi.model.orgperson;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 Entity Type Qualifier: whether a name (NM1) is a person or an organization.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum EntityType implements EdiQualifier {
    PERSON("1", "Person"),
    BUSINESS("2", "Non-Person Entity");

    /**
     * NM102 (1065)
     */
    String ediValue;
    String desc;

    /**
     * Matches the EDI code ignoring case; an unknown or null code gives null.
     */
    public static EntityType fromEdi(String ediCode) {
        for (EntityType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }
}
