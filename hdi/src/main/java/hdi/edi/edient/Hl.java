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
 * HL segment (hierarchical level).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
@Getter
@Accessors(fluent = true)
public class Hl implements EdiEntity {

  private static final EdiObjectMapper<Hl> mapper = new EdiObjectMapper<>();

  /**
   * HL01
   */
  @EdiElt(pos = 1)
  private String id;

  /**
   * HL02, absent on the top level
   */
  @EdiElt(pos = 2)
  private String parentId;

  /**
   * HL03, e.g. 20 (information source), 22 (subscriber), 23 (dependent)
   */
  @EdiElt(pos = 3)
  private String levelCode;

  /**
   * HL04: 1 when child levels follow, 0 otherwise
   */
  @EdiElt(pos = 4)
  private String childCode;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
  }

  @Override
  public String summaryString() {
    return levelCode == null ? "" : levelCode;
  }
}
