package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;

import java.util.List;

/**
 * Helpers over segment trees.
 */
public class SegTreeHelper {

    /**
     * The segments and all their descendants, in file order.
     */
    public List<EdiSeg> toFlatList(List<EdiSeg> segs) {
        throw new UnsupportedOperationException("TODO #9");
    }
}
