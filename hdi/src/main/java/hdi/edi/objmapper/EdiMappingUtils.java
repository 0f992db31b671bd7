package hdi.edi.objmapper;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;

import java.util.ArrayList;
import java.util.List;

public class EdiMappingUtils {

  /**
   * The string values of the composite element at the given position of the segment, in order. A
   * simple value gives a one-item list; a missing segment or element gives null.
   */
  public static List<String> convertStringCompositeToList(EdiSeg seg, int pos) {
    if (seg == null || seg.eltSet() == null) {
      return null;
    }
    Elt elt = seg.eltSet().eltByPosition(pos);
    if (elt == null) {
      return null;
    }
    List<String> vals = new ArrayList<>();
    if (elt.dataType() == DataType.ELT_SET) {
      for (Elt subElt : elt.eltSet().elts()) {
        vals.add(subElt.stringVal());
      }
    } else {
      vals.add(elt.stringVal());
    }
    return vals;
  }
}
