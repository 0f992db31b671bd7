package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.model.enumtype.CarcRarcType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * The adjustments of one CAS segment: the group (CAS01) and up to six reason code, amount and
 * quantity triples, one Adjustment each.
 */
@Getter
@ToString
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GroupedAdjustments implements EdiEntity {

    private static final int MAX_TRIPLES = 6;

    /**
     * Never null.
     */
    private final List<Adjustment> adjustments = new ArrayList<>();

    /**
     * Triples are read by position (CAS02-04, CAS05-07, ... CAS17-19); a triple without a reason
     * code is skipped.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        EltSet eltSet = seg.eltSet();
        if (eltSet == null) {
            return;
        }
        AdjustmentGroup group = null;
        Elt groupElt = eltSet.eltByPosition(1);
        if (groupElt != null) {
            // valAsStr() would give the summary text of a resolved qualifier, so read the raw code
            group = groupElt.qualifier() instanceof AdjustmentGroup adjGroup ? adjGroup
                    : AdjustmentGroup.fromEdi(StringUtils.strip(groupElt.rawEdiString()));
        }
        for (int i = 0; i < MAX_TRIPLES; i++) {
            int reasonPos = 2 + i * 3;
            Elt reasonElt = eltSet.eltByPosition(reasonPos);
            if (reasonElt == null) {
                continue;
            }
            List<Elt> elts = new ArrayList<>();
            elts.add(new Elt("reasonCode", reasonElt));
            Elt amountElt = eltSet.eltByPosition(reasonPos + 1);
            if (amountElt != null) {
                elts.add(new Elt("amount", amountElt));
            }
            Elt quantityElt = eltSet.eltByPosition(reasonPos + 2);
            if (quantityElt != null) {
                elts.add(new Elt("quantity", quantityElt));
            }
            Adjustment adj = new Adjustment().group(group).index(i);
            Adjustment.mapper.populateObject(adj, seg, elts);
            adjustments.add(adj);
        }
    }

    /**
     * Attaches a CARC code entity to the adjustment with that reason code.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        if (codeEntity == null || codeEntity.subType() != CarcRarcType.CARC) {
            return;
        }
        for (Adjustment adj : adjustments) {
            if (adj.reason() == null && StringUtils.equals(adj.reasonCode(), codeEntity.code())) {
                adj.reason(codeEntity);
                return;
            }
        }
    }
}
