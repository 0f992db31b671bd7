package hdi.codeedit;

import hdi.util.SearchWordsUtils;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Code edit rules attached to a code entity (e.g. procedure-to-procedure pairs).
 */
@Getter
@Setter
@Accessors(fluent = true)
public class CodeEditRule {

    /**
     * Codes that procedure-to-procedure (PTP) edits pair with this code.
     */
    private List<String> ptpCodes = List.of();

    /**
     * Search words for the codes the rules pair with this code, so a search for a code also finds
     * the codes it must not be billed with.
     */
    public Collection<String> prepSearchWordsWithPTPCodes() {
        return SearchWordsUtils.tokenizeTextFields(ptpCodes);
    }
}
