package hdi.codeent;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One entry per distinct code of a claim or payment, with the occurrences merged and the metrics of
 * the lines that carry it.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class NormalizedCodeEntity extends CodeEntity {

    private int lineCount;
    private BigDecimal chargeAmount;
    private BigDecimal paymentAmount;
    private BigDecimal adjustmentAmount;

    public NormalizedCodeEntity(CodeEntity codeEnt) {
        throw new UnsupportedOperationException("TODO #9");
    }

    /**
     * Folds another occurrence of the same code into this entry.
     */
    public void merge(CodeEntity codeEnt) {
        throw new UnsupportedOperationException("TODO #9");
    }
}
