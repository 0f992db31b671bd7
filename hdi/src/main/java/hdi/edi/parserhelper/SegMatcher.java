package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds segments in segment trees. Every search covers the given segments and all their
 * descendants, in file order.
 */
public class SegMatcher {

    private final SegTreeHelper segTreeHelper = new SegTreeHelper();

    public EdiSeg findFirstByType(List<EdiSeg> segs, SegmentType... types) {
        return findFirst(segs, seg -> seg.isInType(types));
    }

    public List<EdiSeg> findByType(List<EdiSeg> segs, SegmentType... types) {
        return find(segs, seg -> seg.isInType(types));
    }

    public List<EdiSeg> match(List<EdiSeg> segs, SegMatchingCriteria criteria) {
        return find(segs, seg -> isMatch(seg, criteria));
    }

    /**
     * Segment names are compared ignoring case.
     */
    public EdiSeg findFirstByName(List<EdiSeg> segs, String... names) {
        return findFirst(segs, seg -> StringUtils.equalsAnyIgnoreCase(seg.name(), names));
    }

    public EdiSeg findFirst(List<EdiSeg> segs, SegMatchingCriteria criteria) {
        return findFirst(segs, seg -> isMatch(seg, criteria));
    }

    private List<EdiSeg> find(List<EdiSeg> segs, Predicate<EdiSeg> predicate) {
        return segTreeHelper.toFlatList(segs).stream().filter(predicate).toList();
    }

    private EdiSeg findFirst(List<EdiSeg> segs, Predicate<EdiSeg> predicate) {
        return segTreeHelper.toFlatList(segs).stream().filter(predicate).findFirst().orElse(null);
    }

    /**
     * Empty lists and a null qualifier match everything. A loop number matches the loop id it starts
     * (ignoring case), so "2010A" matches 2010AA and 2010AB.
     */
    private boolean isMatch(EdiSeg seg, SegMatchingCriteria criteria) {
        if (!criteria.inclSegTypes().isEmpty() && !criteria.inclSegTypes().contains(seg.type())) {
            return false;
        }
        if (!criteria.inclLoopNumbers().isEmpty()
                && !StringUtils.startsWithAny(StringUtils.toRootUpperCase(seg.loop()),
                criteria.inclLoopNumbers().stream().map(StringUtils::toRootUpperCase).toArray(String[]::new))) {
            return false;
        }
        return criteria.ediQualifier() == null || containsQualifier(seg.eltSet(), criteria.ediQualifier());
    }

    /**
     * Looks at the elements of the segment and of its composites.
     */
    private boolean containsQualifier(EltSet eltSet, EdiQualifier qualifier) {
        if (eltSet == null) {
            return false;
        }
        for (Elt elt : eltSet.elts()) {
            if (Objects.equals(elt.qualifier(), qualifier) || containsQualifier(elt.eltSet(), qualifier)) {
                return true;
            }
        }
        return false;
    }
}
