/*
 * Entity for note segments. The mapper fills noteText from an element named "note" or
 * "description", and the summary is that text.
 */
package hdi.edi.edient;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class Note implements EdiEntity {

  private static EdiObjectMapper<Note> mapper = new EdiObjectMapper<>();

  @EdiElt(value = {"note", "description"})
  private String noteText;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
  }

  @Override
  public String summaryString() {
    // Returns null, not the interface's empty string, when no text was mapped.
    return noteText;
  }
}
