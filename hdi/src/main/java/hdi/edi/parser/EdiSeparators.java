package hdi.edi.parser;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Separators of an EDI file. The constants are shared: copy them before changing anything.
 */
@Getter
@Setter
@ToString
@Accessors(fluent = true)
public class EdiSeparators {
    /**
     * X12 defaults: element '*', segment '~', component ':', repetition '^'.
     */
    public static final EdiSeparators DEFAULT_EDI_SEPARATORS = new EdiSeparators("*", "~", ":", "^");

    /**
     * NCPDP field (U+241C) and segment (U+241E) separators in the icon form of the sanitized text;
     * NCPDP has no component or repetition separator.
     */
    public static final EdiSeparators NCPDP_SEPARATORS = new EdiSeparators("\u241C", "\u241E", null, null);

    private String elementSeparator;
    private String segmentTerminator;
    private String componentElementSeparator;
    private String repetitionSeparator;
    private boolean isIsaNotFound;
    private String isaParsingErrorMessage;

    public EdiSeparators(String elementSeparator, String segmentTerminator, String componentElementSeparator,
                         String repetitionSeparator) {
        this.elementSeparator = elementSeparator;
        this.segmentTerminator = segmentTerminator;
        this.componentElementSeparator = componentElementSeparator;
        this.repetitionSeparator = repetitionSeparator;
    }

    public EdiSeparators(EdiSeparators other) {
        this(other.elementSeparator, other.segmentTerminator, other.componentElementSeparator,
                other.repetitionSeparator);
        this.isIsaNotFound = other.isIsaNotFound;
        this.isaParsingErrorMessage = other.isaParsingErrorMessage;
    }
}
