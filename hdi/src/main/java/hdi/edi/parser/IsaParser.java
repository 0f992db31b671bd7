package hdi.edi.parser;

import hdi.util.Loggers;

import java.io.IOException;
import java.io.Reader;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class IsaParser implements Loggers {

    /**
     * Sample ISA v5
     */
    public static final String ISA_V5_SAMPLE = "ISA~00~          ~00~          ~ZZ~SENDERID1      ~ZZ~RECEIVER1      ~201015~1418~^~00501~730382717~1~P~:|";

    /**
     * Sample of ISA v4
     */
    private static final String ISA_V4_SAMPLE = "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECVR1         *20230215*130043720*U*00401*000000044*0*P*>~";

    /**
     * Splitting a full ISA on its element separator gives 17 tokens: the tag plus 16 elements.
     */
    public static final int ISA_NUMBER_OF_ELEMENTS = 16;
    /**
     * Token index of ISA11; token 0 is the tag itself.
     */
    public static final int REPETITION_SEPARATOR_POS = 11;

    /**
     * Tries to parse the ISA assuming it is the V5 version. In the event that the ISA is not found or is not the right length then a generic set of EDI separators will be returned.
     * @param reader is a Transaction to parse
     * @return an EDI Separators object
     * @throws IOException
     */
    public static EdiSeparators attemptToParseISA(Reader reader) throws IOException {
        skipWhiteSpace(reader);
        return parseIsaUsingSampleString(reader, ISA_V5_SAMPLE);
    }

    /**
     * Tries to determine the V5 version of the ISA and if that fails try with the V4 version. If that also fails to parse, the V5 result with its error message is returned.
     * @param reader is a Transaction to parse
     * @return an EDI Separators object
     * @throws IOException
     */
    public static EdiSeparators attemptToParseISAV5andV4(Reader reader) throws IOException {
        skipWhiteSpace(reader);
        EdiSeparators ediSeparators = null;
        try {
            ediSeparators = parseIsaUsingSampleString(reader, ISA_V5_SAMPLE);
            if (ediSeparators.isaParsingErrorMessage() != null)
                throw new InvalidEdiException("%s", ediSeparators.isaParsingErrorMessage());
        } catch (InvalidEdiException ide) {
            ediConsoleLogger.warn("Unable to parse ISA using V5 version, trying V4: {}", ide.toString());
            // parseIsaUsingSampleString always resets the reader, so the V4 attempt re-reads from
            // the same start.
            try {
                // Try parsing it as version 4
                EdiSeparators v4Separators = parseIsaUsingSampleString(reader, ISA_V4_SAMPLE);
                if (v4Separators.isaParsingErrorMessage() != null)
                    throw new InvalidEdiException("%s", v4Separators.isaParsingErrorMessage());
                ediSeparators = v4Separators;
            } catch (InvalidEdiException ideV4) {
                ediConsoleLogger.warn("Unable to parse ISA using V4 version, keeping the V5 result {}", ideV4.toString());
            }
        }
        if (ediSeparators == null) {
            ediConsoleLogger.info("Was not able to find or parse ISA segment, using default separators");
            ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
        }
        return ediSeparators;
    }

    private static EdiSeparators parseIsaUsingSampleString(Reader reader, String isaSampleString) throws IOException {
        // The reader must support mark/reset, and the limit must exceed the sample length so that
        // reset() still works after the fixed-length read.
        reader.mark(3000);
        EdiSeparators ediSeparators = null;
        String errorMsg = null;
        String elementSep = null;
        String repetitionSep = null;
        int isaLength = isaSampleString.length();
        // prepare buf
        char[] chars = new char[isaLength];
        // Populate the buffer. buf[0..N-1] will be populated with the input.
        int numberOfCharsRead = reader.read(chars, 0, chars.length);
        // A short read leaves the separators null, so the defaults below are used.
        if (numberOfCharsRead < isaLength) {
            // premature end of stream
            // Do not look for ISA segment.
        } else {
            String isaSegS = new String(chars);
            int isaNameLength = SegmentType.ISA.name().length();
            if (StringUtils.startsWithIgnoreCase(isaSegS, SegmentType.ISA.name())) {
                // Element separator is char at position of the length of SegmentType.ISA.length()
                elementSep = StringUtils.substring(isaSegS, isaNameLength, isaNameLength + 1);
                // split the segment using the element separator
                String[] elems = StringUtils.splitPreserveAllTokens(isaSegS, elementSep);
                if (elems.length > REPETITION_SEPARATOR_POS) { // elem 0 is ISA name
                    repetitionSep = elems[REPETITION_SEPARATOR_POS];
                } else {
                    log.warn("Less than {} elements, cannot deduce the repetition separator", REPETITION_SEPARATOR_POS);
                    repetitionSep = "^";
                }
                if (elems.length >= (ISA_NUMBER_OF_ELEMENTS + 1)) { // elem 0 is ISA name and there are 16 elements; hence N + 1
                    // We need the last element, which is ISA element num 16
                    String lastElem = elems[ISA_NUMBER_OF_ELEMENTS];
                    // lastElem consists of the component element separator, followed by the segment terminator
                    if (StringUtils.length(lastElem) >= 2) {
                        String componentElementSep = StringUtils.left(lastElem, 1);
                        String segTerminator = StringUtils.substring(lastElem, 1, 2);
                        ediSeparators = new EdiSeparators(elementSep, segTerminator, componentElementSep,repetitionSep );
                        ediConsoleLogger.debug("Parsed ISA segment, using following separators: {}", ediSeparators);
                    } else {
                        ediConsoleLogger.warn("Expected the last ISA element to consist of two characters, found '{}'", lastElem);
                    }
                    // Extra tokens mean the fixed-length window reached into the following
                    // segment. The separators are kept, but an error message is recorded.
                    if (elems.length > (ISA_NUMBER_OF_ELEMENTS + 1)) {
                        errorMsg = "ISA segment is shorter than expected. Fixed length elements are probably shorter than needed. Parsed string: " + isaSegS;
                    }
                } else {
                    errorMsg = String.format("Unable to parse 'ISA' segment, expected %d elements, but found %d. The ISA segment must have a fixed length of %d bytes and it must consist of %d elements. All elements are required.", ISA_NUMBER_OF_ELEMENTS, elems.length - 1, isaSampleString.length(), ISA_NUMBER_OF_ELEMENTS);
                }
            }
        }
        reader.reset();
        // Even on fallback, any element or repetition separator that was already found overrides
        // the defaults.
        if (ediSeparators == null) {
            ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
            ediSeparators.isIsaNotFound(true);
            if (StringUtils.isNotBlank(elementSep)) {
                ediSeparators.elementSeparator(elementSep);
            }
            if (repetitionSep != null && StringUtils.isNotBlank(repetitionSep)) {
                ediSeparators.repetitionSeparator(repetitionSep);
            }
        }
        // The error message is attached whether or not separators were parsed.
        if (errorMsg != null) {
            ediSeparators.isaParsingErrorMessage(errorMsg);
        }
        return ediSeparators;
    }

    /**
     * Skips every character that is not a letter or digit, a byte order mark included. It stops
     * with the first letter or digit still unread, or at end of stream.
     */
    private static void skipWhiteSpace(Reader reader) throws IOException {
        // whitespace or other punctuation is skipped
        while (true) {
            reader.mark(10);
            int ch = reader.read();
            if (ch < 0) {
                break; // nothing can be read, eof
            }
            if (Character.isLetterOrDigit(ch)) {
                // a next char has been read, reset to beginning
                reader.reset();
                break;
            }
        }
    }


    /**
     * Loops through a certain number of characters in to find the element separator and segment terminator
     * @param reader
     * @param nChars the number of characters to look for the char
     * @return true if char is found, false if not.
     * @throws IOException
     */
    public static boolean probeForEdiDelimiter(Reader reader, int nChars, EdiSeparators ediSeparators) throws IOException {
        reader.mark(nChars);
        boolean isFound = false;
        boolean isElementSeparatorFound = false;
        boolean isSegmentTerminatorFound = false;
        for (int i = 0; i < nChars; ++i) {
            int ch = reader.read();
            if (ch < 0)
                break;
            if (ch == ediSeparators.elementSeparator().charAt(0)) {
                isElementSeparatorFound = true;
            }
            if (ch == ediSeparators.segmentTerminator().charAt(0)) {
                isSegmentTerminatorFound = true;
            }
            if(isElementSeparatorFound && isSegmentTerminatorFound) {
                isFound = true;
                break;
            }
        }
        reader.reset();
        return isFound;
    }


}
