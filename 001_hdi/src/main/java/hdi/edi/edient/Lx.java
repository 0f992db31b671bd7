package hdi.edi.edient;

import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

/**
 * LX segment (assigned number).
 */
public class Lx implements EdiEntity {

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    throw new UnsupportedOperationException("TODO #3");
  }
}
