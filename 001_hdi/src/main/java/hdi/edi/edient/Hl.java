package hdi.edi.edient;

import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

/**
 * HL segment (hierarchical level).
 */
public class Hl implements EdiEntity {

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    throw new UnsupportedOperationException("TODO #3");
  }
}
