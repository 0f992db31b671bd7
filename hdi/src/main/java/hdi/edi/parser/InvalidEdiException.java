package hdi.edi.parser;

/**
 * The input is not valid EDI.
 */
public class InvalidEdiException extends EdiParserException {

    public InvalidEdiException(String msg, Object... args) {
        super(msg, args);
    }
}
