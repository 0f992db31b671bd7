package hdi.edi.legacyparser;

import hdi.edi.parser.SegmentType;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A segment as read by the {@link LegacyEdiParser}, with its elements and child segments.
 */
@Getter
@Setter(AccessLevel.PACKAGE)
@ToString(of = {"tag", "loop"})
@Accessors(fluent = true)
public class EdiSegment {
    /** null for tags that SegmentType does not know */
    private SegmentType type;
    /** Segment id as read, e.g. "NM1" */
    private String tag;
    /** Segment name, snake_case, e.g. "billing_provider_name" */
    private String name;
    /** Loop id, e.g. "2010AA"; null outside loops */
    private String loop;
    /** One holder per element position, empty elements included */
    private final List<EltValHolder> eltHolders = new ArrayList<>();
    @Setter
    private List<EdiSegment> segments = new ArrayList<>();

    /**
     * Raw value of the element at the given X12 position (1 = first element); null past the last
     * element.
     */
    public String getRawElt(int position) {
        return position >= 1 && position <= eltHolders.size() ? eltHolders.get(position - 1).rawValue() : null;
    }

    /**
     * Segment id and loop id, e.g. "LX__2000".
     */
    public String hashTag() {
        return tag + "__" + loop;
    }
}
