package hdi.edi.parserhelper;

import hdi.edi.parser.Elt;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Renders elements and segments as text.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class EdiTextRenderer {
    private boolean useFriendlyNames;
    private boolean buildLoopHierarchy;

    public String renderEltAsString(Elt elt) {
        throw new UnsupportedOperationException("TODO #9");
    }
}
