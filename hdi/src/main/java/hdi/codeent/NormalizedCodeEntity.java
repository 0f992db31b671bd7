package hdi.codeent;

import java.math.BigDecimal;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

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

    /**
     * Copies the entity, including the enumName that the copy constructor of CodeEntity leaves out,
     * and prepares its search words. The modifiers list is copied, so merging never changes the
     * source entity.
     */
    public NormalizedCodeEntity(CodeEntity codeEnt) {
        super(codeEnt);
        enumName(codeEnt.enumName());
        editsHolder(codeEnt.editsHolder());
        if (codeEnt.modifiers() != null) {
            modifiers(new ArrayList<>(codeEnt.modifiers()));
        }
        searchWords(prepSearchWords());
    }

    /**
     * Folds another occurrence of the same code into this entry: modifiers whose code is not present
     * yet are added, descriptions and categories missing here are taken from it, and the search
     * words are prepared again.
     */
    public void merge(CodeEntity codeEnt) {
        if (codeEnt.modifiers() != null) {
            for (CodeEntity modifier : codeEnt.modifiers()) {
                if (!modifierCodes().contains(modifier.code())) {
                    addModifier(modifier);
                }
            }
        }
        if (StringUtils.isBlank(desc())) {
            desc(codeEnt.desc());
        }
        if (StringUtils.isBlank(descFromClaim())) {
            descFromClaim(codeEnt.descFromClaim());
        }
        if (categories() == null) {
            categories(codeEnt.categories());
        }
        searchWords(prepSearchWords());
    }
}
