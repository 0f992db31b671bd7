package hdi.edi.qualifier;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A qualifier that is not a Java enum. Equal when name, ediValue and desc are equal. Written to JSON
 * as its name, as the qualifier enums are.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class EdiQualifierEnt implements EdiQualifier {

    private final String name;
    private final String ediValue;
    private final String desc;

    @JsonValue
    @Override
    public String name() {
        return name;
    }
}
