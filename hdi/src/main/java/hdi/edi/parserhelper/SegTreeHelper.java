package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over segment trees.
 */
public class SegTreeHelper {

    /**
     * The segments and all their descendants, in file order (each segment before its children).
     */
    public List<EdiSeg> toFlatList(List<EdiSeg> segs) {
        List<EdiSeg> flatList = new ArrayList<>();
        addWithChildren(flatList, segs);
        return flatList;
    }

    private void addWithChildren(List<EdiSeg> flatList, List<EdiSeg> segs) {
        for (EdiSeg seg : segs) {
            flatList.add(seg);
            addWithChildren(flatList, seg.childSegs());
        }
    }
}
