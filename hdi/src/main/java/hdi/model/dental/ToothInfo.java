/*
 * Reads a TOO segment into a tooth code from element 2 and a list of surface codes from the
 * composite element at position 3. The annotated mapper fills the code, and a separate composite
 * conversion fills the list.
 */
package hdi.model.dental;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiMappingUtils;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = ANY)
@ToString
@Getter
@Accessors(fluent = true)
public class ToothInfo implements EdiEntity {
    private static final EdiObjectMapper<ToothInfo> mapper = new EdiObjectMapper<>();

    @EdiElt(pos = 2, segType = "TOO")
    private String code;

    /**
     * Has no EdiElt annotation, so the mapper never sets it; it stays null until
     * populateFromSegInitial runs.
     */
    private List<String> surfaceCodes;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // The annotated fields are mapped first, and then the surface list is replaced with a
        // fresh conversion of element 3.
        mapper.populate(this, seg);
        // surface codes are a composite element at position 3
        surfaceCodes = EdiMappingUtils.convertStringCompositeToList(seg, 3);
    }

    /**
     * Appends each element's string value to the given list in the order the set returns them.
     */
    private void populateStringList(List<String> listToPopulate, EltSet eltSet) {
        for (Elt elt : eltSet.elts()) {
            listToPopulate.add(elt.stringVal());
        }
    }
}
