package hdi.edi.legacyparser;

import hdi.edi.parser.SegmentType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A segment as read by the {@link LegacyEdiParser}, with its elements and child segments.
 */
@Getter
@Accessors(fluent = true)
public class EdiSegment {
    private SegmentType type;
    private final List<EltValHolder> eltHolders = new ArrayList<>();
    @Setter
    private List<EdiSegment> segments = new ArrayList<>();

    /**
     * Raw value of the element at the given X12 position (1 = first element).
     */
    public String getRawElt(int position) {
        throw new UnsupportedOperationException("TODO #3");
    }

    /**
     * Segment id and loop id, e.g. "LX__2000".
     */
    public String hashTag() {
        throw new UnsupportedOperationException("TODO #4");
    }
}
