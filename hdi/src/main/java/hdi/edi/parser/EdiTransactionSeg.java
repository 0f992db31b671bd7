package hdi.edi.parser;

import hdi.edi.legacyparser.EdiSegment;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The ST segment of a transaction, root of the transaction's segment tree.
 */
@Accessors(fluent = true)
public class EdiTransactionSeg extends EdiSeg {
    @Setter
    private TransactionType transactionType;

    public EdiTransactionSeg(EdiSegment legacySeg, boolean buildLoopHierarchy, EdiParsingResults ediParsingResults) {
        super(legacySeg, buildLoopHierarchy, ediParsingResults);
    }
}
