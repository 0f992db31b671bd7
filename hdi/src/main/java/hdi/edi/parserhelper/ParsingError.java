/*
 * Immutable message tied to a ParsedLine; Jackson writes its private field directly because field
 * visibility is ANY.
 */
package hdi.edi.parserhelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An error found in a {@link ParsedLine}.
 */
@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ParsingError {
    private final String message;
}
