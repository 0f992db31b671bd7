package hdi.edi.parser;

/**
 * Severity of a {@link ParsingIssue}.
 */
public enum ParsingIssueSeverity {
    WARNING,
    ERROR
}
