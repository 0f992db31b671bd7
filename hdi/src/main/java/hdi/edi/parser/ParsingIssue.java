/*
 * Holds one parse diagnostic: a segment number and message fixed at construction, plus an optional
 * line, loop, file name, EDI text and severity set through chained fluent setters. The formatting
 * methods build on each other: the CSV form puts the severity before the file-prefixed form, which
 * puts the file name before the base text. toErrorInfo pairs the base text with a warning-or-error
 * type and the file name.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.model.ErrorInfo;
import hdi.model.ObjectType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Fields are serialized directly, without getters; severity is left out of the JSON.
 */
@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true, chain = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY) // private fields no getters need serialization
public class ParsingIssue {
    /**
     * -1 means no line is known, and the formatted text then leaves out the Line part.
     */
    @Setter
    @Accessors(fluent = true, chain = true)
    private int lineNumber = -1;
    private final int segmentNumber;

    @JsonIgnore
    @Setter
    @Accessors(fluent = true, chain = true)
    private ParsingIssueSeverity severity = ParsingIssueSeverity.WARNING;
    private final String message;

    @Setter
    @Accessors(fluent = true, chain = true)
    private String ediString;

    @Setter
    @Accessors(fluent = true, chain = true)
    private String loop;

    @Setter
    @Accessors(fluent = true, chain = true)
    private String fileName;

    /**
     * Only this form carries the severity prefix.
     */
    public String toFormattedStringForCsv() {
        return severity.name() + ": " + toFormattedString();
    }

    public String toFormattedString() {
        StringBuilder buf = new StringBuilder();
        if (StringUtils.isNotBlank(fileName)) {
            buf.append(fileName).append(" ");
        }
        buf.append(toFormattedStringNoFile());
        return buf.toString();
    }

    public String toFormattedStringNoFile() {
        StringBuilder buf = new StringBuilder();
        buf.append("Seg. number:").append(segmentNumber);
        if (lineNumber >= 0) {
            // The line number is stored 0-based and shown 1-based, so a stored 4 prints as
            // "Line:5".
            buf.append(" Line:").append(lineNumber + 1);
        }
        if (StringUtils.isNotBlank(loop)) {
            buf.append(" Loop:").append(loop);
        }
        buf.append(": ").append(message);
        if (StringUtils.isNotBlank(ediString)) {
            // abbreviate() caps the string at 100 characters, the trailing "..." included.
            buf.append(". EDI string: ").append(StringUtils.abbreviate(ediString, 100));
        }
        return buf.toString();
    }

    public ErrorInfo toErrorInfo() {
        // Any severity other than WARNING maps to ERROR.
        ObjectType objType = severity == ParsingIssueSeverity.WARNING ? ObjectType.WARNING : ObjectType.ERROR;
        return new ErrorInfo(objType, toFormattedStringNoFile()).fileName(fileName);
    }


}
