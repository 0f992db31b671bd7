/*
 * Maps an LX segment onto an entity: a shared EdiObjectMapper fills LX01 from the parsed segment,
 * and summaryString shows that number.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * LX segment (assigned number).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
@Getter
@Accessors(fluent = true)
public class Lx implements EdiEntity {

  /**
   * Static, so one mapper serves every Lx instance.
   */
  private static final EdiObjectMapper<Lx> mapper = new EdiObjectMapper<>();

  /**
   * LX01
   */
  @EdiElt(pos = 1)
  private Integer assignedNumber;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
  }

  @Override
  public String summaryString() {
    // A null LX01 gives an empty summary rather than the text "null".
    return assignedNumber == null ? "" : assignedNumber.toString();
  }
}
