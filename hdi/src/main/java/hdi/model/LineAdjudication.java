/*
 * Models one service-line adjudication. The SVD segment's elements fill the annotated fields, and
 * later child segments add adjustments, the remaining patient liability and the paid date.
 * populateFromSegInitial must run first with the SVD segment, because it stores the segment that
 * decides which later segments belong here. After that, populateFromSeg handles the following
 * segments and addCodeEntityForSeg handles code entities.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.Amount;
import hdi.edi.edient.DateTimePeriod;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ProcType;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static hdi.edi.parser.EdiSeg.cloneKeySegInfo;

@JsonAutoDetect(fieldVisibility = ANY)
@Getter
@ToString
@Accessors(fluent = true)
public class LineAdjudication implements EdiEntity {

    private static final EdiObjectMapper<LineAdjudication> mapper = new EdiObjectMapper<>();

    @EdiElt(segType = "SVD", pos = 1)
    private String payerIdentifier;

    @EdiElt(segType = "SVD", pos = 2)
    private BigDecimal paidAmount;

    @EdiElt(segType = "SVD", pos = 5)
    private BigDecimal unitCount;

    @EdiElt(segType = "SVD", pos = 6)
    private Integer bundledOrUnbundledLineNumber;

    @EdiElt.Exclude
    private CodeEntity procedure;

    @EdiElt.Exclude
    private List<Adjustment> adjustments;

    @EdiElt.Exclude
    private LocalDate adjudicationOrPaymentDate;

    @EdiElt.Exclude
    private BigDecimal remainingPatientLiabilityAmount;

    /**
     * Holds only the key info of the SVD segment and is kept out of JSON, toString and
     * persistence. populateFromSeg needs it to be set.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    @ToString.Exclude
    private EdiSeg seg;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
        this.seg = cloneKeySegInfo(seg);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Segments that are not under this SVD are ignored. Adjustments accumulate across several
        // grouped-adjustment segments, while a later OWED amount or CLAIM_PAID date replaces an
        // earlier one. Other amount and date types are skipped.
        if (this.seg.isParentOf(seg)) {
            EdiEntity segEnt = seg.entity();
            if (segEnt instanceof GroupedAdjustments groupedAdjs) {
                if (adjustments == null) {
                    adjustments = new ArrayList<>();
                }
                adjustments.addAll(groupedAdjs.adjustments());
            } else if (segEnt instanceof Amount amount && amount.type() == AmountType.OWED) {
                remainingPatientLiabilityAmount = amount.amount();
            } else if (segEnt instanceof DateTimePeriod date && date.type() == DateType.CLAIM_PAID) {
                adjudicationOrPaymentDate = date.date();
            }
        }
    }

    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        // Only procedure codes are kept, and a later one replaces an earlier one.
        if (codeEntity.subType() instanceof ProcType) {
            this.procedure = codeEntity;
        }
    }
}
