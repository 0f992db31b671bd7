/*
 * Fills an attachment record from one parsed EDI segment: populateFromSegInitial hands the segment
 * to a shared object mapper, which copies elements 1, 2 and 6 into the annotated fields.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Accessors(fluent = true)
@ToString
@Getter
public class Attachment implements EdiEntity {

    /**
     * A single static mapper serves every Attachment instance.
     */
    private static final EdiObjectMapper<Attachment> mapper = new EdiObjectMapper<>();

    @EdiElt(pos = 1)
    @Prop(edi = "PWK01")
    private String reportTypeCode;

    @EdiElt(pos = 2)
    @Prop(edi = "PWK02")
    private String reportTransmissionCode;

    /**
     * Positions 3 to 5 have no field here.
     */
    @EdiElt(pos = 6)
    @Prop(edi = "PWK06")
    private String controlNumber;

    @Override
    public void populateFromSegInitial(final EdiSeg seg, final EdiParsingResults results) {
        mapper.populate(this, seg);
    }
}
