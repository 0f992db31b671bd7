package hdi.edi.parserhelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One line (segment) of the input with its errors. The line number is 0-based.
 */
@Getter
@ToString
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ParsedLine {
    private String line;
    private final int lineNumber;
    private final List<ParsingError> parsingErrors = new ArrayList<>();

    public ParsedLine(String line, int lineNumber) {
        this.line = line;
        this.lineNumber = lineNumber;
    }

    public ParsedLine addError(ParsingError error) {
        parsingErrors.add(error);
        return this;
    }

    /**
     * The message is formatted with String.format when args are given.
     */
    public ParsedLine addError(String msg, Object... args) {
        return addError(new ParsingError(args.length > 0 ? String.format(msg, args) : msg));
    }

    public ParsedLine appendToLine(String str) {
        line = line + str;
        return this;
    }
}
