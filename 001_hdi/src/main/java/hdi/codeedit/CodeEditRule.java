package hdi.codeedit;

import java.util.Collection;

/**
 * Code edit rules attached to a code entity (e.g. procedure-to-procedure pairs).
 */
public class CodeEditRule {

    /**
     * Search words for the codes the rules pair with this code.
     */
    public Collection<String> prepSearchWordsWithPTPCodes() {
        throw new UnsupportedOperationException("TODO #9");
    }
}
