package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.EdiSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A parsed segment: its type, name and loop, its elements, its entity and its child segments.
 */
@Getter
@Accessors(fluent = true)
public class EdiSeg {
    private SegmentType type;
    /** Raw segment id, kept for segment types that are not known */
    @Getter(AccessLevel.NONE)
    private String tag;
    private String name;
    private String loop;
    private EltSet eltSet;
    private EdiSeg parentSeg;
    private final List<EdiSeg> childSegs = new ArrayList<>();
    private int indexWithinTran;
    private EdiEntity entity;
    @Setter
    private Consumer<CodeEntity> codeEntityConsumer;

    /** Identity of the live segment, kept by its key-info clones */
    @Getter(AccessLevel.NONE)
    private long segId;
    /** segId of the loop's first segment (the leader) */
    @Getter(AccessLevel.NONE)
    private long loopInstanceId;

    private static final AtomicLong segIdSequence = new AtomicLong();

    /**
     * Builds this segment and its subtree in file order. Without loop hierarchy every descendant
     * of the legacy segment becomes a direct child of this one.
     */
    public EdiSeg(EdiSegment legacySeg, boolean buildLoopHierarchy, EdiParsingResults ediParsingResults) {
        this(legacySeg, null, ediParsingResults);
        addChildren(legacySeg, this, buildLoopHierarchy, ediParsingResults);
    }

    /**
     * Per segment: index, type, name, loop and parent, then the elements, then the entity, then
     * the entities of the transaction see the segment.
     */
    private EdiSeg(EdiSegment legacySeg, EdiSeg parentSeg, EdiParsingResults ediParsingResults) {
        indexWithinTran = ediParsingResults.getCurrentIndexAndIncrement();
        segId = segIdSequence.incrementAndGet();
        type = legacySeg.type();
        tag = legacySeg.tag();
        name = legacySeg.name();
        loop = legacySeg.loop();
        this.parentSeg = parentSeg;
        boolean isLoopMember = parentSeg != null && StringUtils.equals(parentSeg.loop, loop);
        loopInstanceId = isLoopMember ? parentSeg.loopInstanceId : segId;
        if (parentSeg != null) {
            parentSeg.childSegs.add(this);
        }
        eltSet = EltSet.fromLegacySegment(this, legacySeg);
        entity = new EdiEntFactory().entityForSeg(this, ediParsingResults);
        ediParsingResults.mapEntities(this);
    }

    private EdiSeg(EdiSeg seg) {
        type = seg.type;
        tag = seg.tag;
        name = seg.name;
        loop = seg.loop;
        indexWithinTran = seg.indexWithinTran;
        segId = seg.segId;
        loopInstanceId = seg.loopInstanceId;
    }

    private static void addChildren(EdiSegment legacySeg, EdiSeg parentSeg, boolean buildLoopHierarchy,
                                    EdiParsingResults ediParsingResults) {
        for (EdiSegment legacyChild : legacySeg.segments()) {
            EdiSeg child = new EdiSeg(legacyChild, parentSeg, ediParsingResults);
            addChildren(legacyChild, buildLoopHierarchy ? child : parentSeg, buildLoopHierarchy, ediParsingResults);
        }
    }

    /**
     * A copy with the key information only (type, name, loop, index and identity), without the
     * elements, parent and children, for entities that test later segments against it.
     */
    public static EdiSeg cloneKeySegInfo(EdiSeg seg) {
        return seg == null ? null : new EdiSeg(seg);
    }

    public static String toFormattedStringWithChildren(List<EdiSeg> segs) {
        return Elt.ediTextRenderer.renderSegsAsString(segs);
    }

    public String friendlyName() {
        return NameUtils.capitalize(name);
    }

    public String typeAsString() {
        return type != null ? type.name() : tag;
    }

    public boolean isUnknown() {
        return type == null;
    }

    public boolean isInType(SegmentType... types) {
        return ArrayUtils.contains(types, type);
    }

    public boolean isInLoop(String... loopIds) {
        return StringUtils.equalsAny(loop, loopIds);
    }

    /**
     * Direct children of the given type.
     */
    public List<EdiSeg> findChildSegs(SegmentType segType) {
        List<EdiSeg> found = new ArrayList<>();
        for (EdiSeg childSeg : childSegs) {
            if (childSeg.type == segType) {
                found.add(childSeg);
            }
        }
        return found;
    }

    /**
     * Whether this segment (or the segment it was cloned from) is the direct parent of seg.
     */
    public boolean isParentOf(EdiSeg seg) {
        return seg != null && seg.parentSeg != null && seg.parentSeg.segId == segId;
    }

    public boolean isAncestorOf(EdiSeg seg) {
        for (EdiSeg ancestor = seg == null ? null : seg.parentSeg; ancestor != null; ancestor = ancestor.parentSeg) {
            if (ancestor.segId == segId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same loop id and same occurrence of the loop.
     */
    public boolean isSameLoopOf(EdiSeg seg) {
        return seg != null && StringUtils.equals(loop, seg.loop) && loopInstanceId == seg.loopInstanceId;
    }
}
