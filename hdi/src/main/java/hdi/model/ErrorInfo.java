/*
 * Describes an error for a JSON response: its kind, message, exception class name, request URL
 * and, for EDI parser failures, the offending lines. Lombok generates fluent getters and chainable
 * setters.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.parser.EdiParserException;
import hdi.edi.parserhelper.ParsedLine;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

@JsonAutoDetect(fieldVisibility = ANY)
@Data
@Accessors(fluent = true, chain = true)
public class ErrorInfo {

    private ObjectType objectType = ObjectType.ERROR;
    private String message;
    private String fileName;
    private String errorType;
    private String requestUrl;

    @Schema(description = "List of lines with errors")
    private List<ParsedLine> invalidLines;

    /**
     * Same as the two-argument form, with no request URL.
     */
    public ErrorInfo(Exception e) {
        this(e, null);
    }

    public ErrorInfo(ObjectType objectType, String message) {
        this.objectType = objectType;
        this.message = message;
    }

    /**
     * objectType keeps its ERROR default. invalidLines is filled only when e is an
     * EdiParserException.
     */
    public ErrorInfo(Exception e, String requestUrl) {
        this.requestUrl = requestUrl;
        this.message = e.getMessage();
        this.errorType = e.getClass().getSimpleName();
        if (e instanceof EdiParserException epe) {
            this.invalidLines = epe.invalidLines();
        }
    }
}
