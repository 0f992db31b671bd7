package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.EdiSegment;

import java.util.ArrayList;
import java.util.List;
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

    public EdiSeg(EdiSegment legacySeg, boolean buildLoopHierarchy, EdiParsingResults ediParsingResults) {
        throw new UnsupportedOperationException("TODO #3");
    }

    public static EdiSeg cloneKeySegInfo(EdiSeg seg) {
        throw new UnsupportedOperationException("TODO #3");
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

    public boolean isParentOf(EdiSeg seg) {
        throw new UnsupportedOperationException("TODO #3");
    }

    public boolean isAncestorOf(EdiSeg seg) {
        throw new UnsupportedOperationException("TODO #3");
    }

    public boolean isSameLoopOf(EdiSeg seg) {
        throw new UnsupportedOperationException("TODO #3");
    }
}
