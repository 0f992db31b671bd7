package hdi.edi.legacyparser;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One element value with its metadata. The value is a String, a number, or an {@link EdiElement} for
 * composites.
 */
@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true)
public class EltValHolder {
    private final ElementDictionary eltMeta;
    private final String name;
    private final Object value;
    /** Raw EDI text of the element */
    @Setter
    private String rawValue;
}
