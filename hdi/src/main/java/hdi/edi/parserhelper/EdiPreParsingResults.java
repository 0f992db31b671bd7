/*
 * Mutable holder of pre-parsing output with fluent getters and setters for each field, except
 * invalidLines, which is final and is filled only through its getter.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeparators;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Results of {@link EdiPreParser}.
 */
@Getter
@Setter
@ToString
@Accessors(fluent = true)
public class EdiPreParsingResults {
    private String sanitizedEdiString;
    private boolean isEdiValid;
    private EdiSeparators ediSeparators;
    private int segmentCount;
    @Setter(AccessLevel.NONE)
    private final List<ParsedLine> invalidLines = new ArrayList<>();
}
