package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;

import java.util.List;

/**
 * Finds segments in segment trees.
 */
public class SegMatcher {

    public EdiSeg findFirstByType(List<EdiSeg> segs, SegmentType... types) {
        throw new UnsupportedOperationException("TODO #9");
    }

    public List<EdiSeg> findByType(List<EdiSeg> segs, SegmentType... types) {
        throw new UnsupportedOperationException("TODO #9");
    }

    public List<EdiSeg> match(List<EdiSeg> segs, SegMatchingCriteria criteria) {
        throw new UnsupportedOperationException("TODO #9");
    }

    public EdiSeg findFirstByName(List<EdiSeg> segs, String... names) {
        throw new UnsupportedOperationException("TODO #9");
    }

    public EdiSeg findFirst(List<EdiSeg> segs, SegMatchingCriteria criteria) {
        throw new UnsupportedOperationException("TODO #9");
    }
}
