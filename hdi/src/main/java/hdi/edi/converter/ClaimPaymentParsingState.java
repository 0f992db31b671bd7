/*
 * Pairs a claim payment container with its EDI parsing results, and reports itself done exactly
 * when those parsing results report done.
 */
package hdi.edi.converter;

import hdi.edi.parser.EdiParsingResults;
import hdi.model.ClaimPaymentContainer;

record ClaimPaymentParsingState(ClaimPaymentContainer claimPaymentContainer,
                                       EdiParsingResults ediParsingResults) {
    public boolean isDone() {
        return ediParsingResults.isDone();
    }
}
