package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The adjustments of one CAS segment: the group (CAS01) and up to six reason code, amount and
 * quantity triples, one Adjustment each.
 */
@Getter
@ToString
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GroupedAdjustments implements EdiEntity {

    /**
     * Never null.
     */
    private final List<Adjustment> adjustments = new ArrayList<>();

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        throw new UnsupportedOperationException("TODO #3");
    }

    /**
     * Attaches a CARC code entity to the adjustment with that reason code.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        throw new UnsupportedOperationException("TODO #3");
    }
}
