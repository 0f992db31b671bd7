/*
 * Holds orthodontic treatment data taken from a DN1 segment: elements 1 and 2 as decimal month
 * counts and element 4 as an indicator string.
 */
package hdi.model.dental;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = ANY)
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@NoArgsConstructor
@AllArgsConstructor
public class OrthodonticInfo implements EdiEntity {
    /**
     * A single static mapper serves all instances and fills the fields that carry EdiElt
     * annotations.
     */
    private static final EdiObjectMapper<OrthodonticInfo> mapper = new EdiObjectMapper<>();

    @EdiElt(pos = 1, segType = "DN1")
    private BigDecimal treatmentMonthsCount;

    @EdiElt(pos = 2, segType = "DN1")
    private BigDecimal treatmentMonthsRemainingCount;

    @EdiElt(pos = 4, segType = "DN1")
    private String treatmentIndicator;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // Only the segment is used; the parsing results play no part in filling these fields.
        mapper.populate(this, seg);
    }
}
