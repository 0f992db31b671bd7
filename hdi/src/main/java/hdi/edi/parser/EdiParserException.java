package hdi.edi.parser;

import hdi.GeneralException;
import hdi.edi.parserhelper.ParsedLine;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Unchecked parsing error. It may carry the parsing issues (e.g. too many warnings) and the invalid
 * lines that caused it; both lists are empty unless filled.
 */
@Getter
@Accessors(fluent = true)
public class EdiParserException extends GeneralException {
    private final List<ParsingIssue> issues = new ArrayList<>();
    private final List<ParsedLine> invalidLines = new ArrayList<>();

    public EdiParserException(String msg, Object... args) {
        super(msg, args);
    }

    public boolean hasIssues() {
        return !issues.isEmpty();
    }
}
