/*
 * Fluent criteria for SegMatcher: each varargs method replaces its list and returns this, so calls
 * chain. An empty list puts no limit on that attribute.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.SegmentType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What {@link SegMatcher#match} looks for.
 */
@Getter
@ToString
@Accessors(fluent = true)
public class SegMatchingCriteria {
    /**
     * The empty defaults mean a fresh criteria matches every segment.
     */
    private List<String> inclLoopNumbers = List.of();
    private List<SegmentType> inclSegTypes = List.of();
    @Setter
    private EdiQualifier ediQualifier;

    public SegMatchingCriteria inclLoopNumbers(String... loopNumbers) {
        // Replaces, rather than adds to, any numbers set earlier.
        this.inclLoopNumbers = Arrays.asList(loopNumbers);
        return this;
    }

    public SegMatchingCriteria inclSegTypes(SegmentType... segTypes) {
        this.inclSegTypes = Arrays.asList(segTypes);
        return this;
    }

    // Lombok skips these getters because the varargs setters above share their names.
    public List<String> inclLoopNumbers() {
        return inclLoopNumbers;
    }

    public List<SegmentType> inclSegTypes() {
        return inclSegTypes;
    }
}
