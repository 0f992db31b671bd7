/*
 * Holds one tooth's status from a DN2 segment: the tooth number from element 1 and the status code
 * from element 2.
 */
package hdi.model.dental;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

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
public class ToothStatus implements EdiEntity {
    /**
     * A single static mapper serves all instances.
     */
    private static final EdiObjectMapper<ToothStatus> mapper = new EdiObjectMapper<>();

    @EdiElt(pos = 1, segType = "DN2")
    private String toothNumber;

    @EdiElt(pos = 2, segType = "DN2")
    private String statusCode;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // Copies the two annotated DN2 elements into the fields; the parsing results go unused.
        mapper.populate(this, seg);
    }
}
