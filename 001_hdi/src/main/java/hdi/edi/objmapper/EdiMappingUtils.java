package hdi.edi.objmapper;

import hdi.edi.parser.EdiSeg;

import java.util.List;

public class EdiMappingUtils {

  /**
   * The string values of the composite element at the given position of the segment.
   */
  public static List<String> convertStringCompositeToList(EdiSeg seg, int pos) {
    throw new UnsupportedOperationException("TODO #3");
  }
}
