package hdi.edi.parserhelper;

import hdi.edi.openedi.InputStandardType;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.InvalidEdiException;
import hdi.edi.parser.IsaParser;
import hdi.ncpdp.NcpdpUtils;
import hdi.util.Loggers;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.MalformedInputException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EdiPreParser implements EdiConst, Loggers {

    /**
     * Probe/scan the file for some "lines" that look like EDI; set EDI parsing settings based off of these useful
     * findings;
     */
    public EdiPreParsingResults preParseEdi(String ediText) {
        return preParseEdi(ediText, InputStandardType.EDI);
    }

    /**
     * Only EDI and NCPDP are handled; any other type, null included, ends in InvalidEdiException.
     */
    public EdiPreParsingResults preParseEdi(String ediText, InputStandardType inputType) {
        try {
            if (inputType == InputStandardType.EDI) {
                return preParseX12EdiNew(ediText);
            } else if (inputType == InputStandardType.NCPDP) {
                return preParseNcpdp(ediText);
            }
        } catch (IOException e) {
            // MalformedInputException is reported as binary content rather than a generic parsing
            // failure.
            if (e instanceof MalformedInputException) {
                throw new EdiParserException("Encountered binary input at the beginning of the file; is this a valid text/EDI file?");
            } else {
                log.error("Encountered exception while initiating file parsing", e);
                throw new EdiParserException("Encountered exception while initiating parsing: %s", e.toString());
            }
        }
        throw new InvalidEdiException("Unknown input type: " + inputType);
    }

    private EdiPreParsingResults preParseNcpdp(String ediText) {
        var results = new EdiPreParsingResults();
        results.ediSeparators(EdiSeparators.NCPDP_SEPARATORS);
        // todo: not sure if we can leave it as unicode or it needs to be converted to normal ascii
        ediText = StringUtils.strip(ediText, "\n");
        ediText = StringUtils.strip(ediText, " ");
        ediText = NcpdpUtils.replaceSeparatorsWithUnicodeIcons(ediText);

        return results.sanitizedEdiString(ediText);
    }

    @SuppressWarnings("DuplicatedCode")
    private EdiPreParsingResults preParseX12EdiNew(String ediText) throws IOException {
        var results = new EdiPreParsingResults();

        // Parse separators:
        var ediReader = new StringReader(ediText);

        var ediSeparators = IsaParser.attemptToParseISA(ediReader);
        boolean isEdiSeparatorsFound;
        // Probing is needed only when there is no ISA header; a found ISA settles the separators
        // by itself.
        if (ediSeparators.isIsaNotFound()) {
            isEdiSeparatorsFound = IsaParser.probeForEdiDelimiter(ediReader, 300, ediSeparators);
        } else {
            isEdiSeparatorsFound = true;
        }
        // Without detectable separators the input is returned unchanged and marked invalid, with
        // no separators or segment count.
        if (!isEdiSeparatorsFound) {
            results.isEdiValid(false);
            results.sanitizedEdiString(ediText);
            return results;
        }
        results.isEdiValid(true);
        results.ediSeparators(ediSeparators);

        // Trimmed before splitting so surrounding whitespace does not become extra tokens.
        ediText = StringUtils.strip(ediText);
        ediText = StringUtils.strip(ediText, " ");

        int segmentCount = 0;
        // Tokens do not contain the terminator, so it is re-appended below. Empty tokens between
        // adjacent terminators are kept.
        final var segmentStrings = StringUtils.splitPreserveAllTokens(ediText, ediSeparators.segmentTerminator());
        final var buf = new StringBuilder();
        for (String segStr : segmentStrings) {
            String ediLine = StringUtils.stripToEmpty(segStr);
            // Removes line breaks inside a segment, so a segment wrapped over several lines
            // becomes one line.
            ediLine = ediLine.replaceAll("\\R", "");
            if (StringUtils.isNotBlank(ediLine)) {
                if (!ediLine.endsWith(ediSeparators.segmentTerminator())) {
                    // push the terminator since structure seems to be valid
                    ediLine += ediSeparators.segmentTerminator();
                }
                // Segments without an element separator stay in the output but are not counted.
                if (StringUtils.contains(ediLine, ediSeparators.elementSeparator())) {
                    segmentCount++;
                }
                // else don't increase count for line without element separator
            }

            // keep processed line for the output
            if (!buf.isEmpty() && buf.charAt(buf.length() - 1) != '\n') {
                buf.append("\n");
            }
            buf.append(ediLine);
        }
        return results
                .sanitizedEdiString(StringUtils.strip(buf.toString()))
                .segmentCount(segmentCount)
                .ediSeparators(ediSeparators);
    }

    // remove (comment) or delete this func if not used
    @SneakyThrows
    @SuppressWarnings("DuplicatedCode")
    private EdiPreParsingResults preParseX12Edi(String ediText) {
        var results = new EdiPreParsingResults();

        // Parse separators:
        ParsedLine parsedLine = null;
        EdiSeparators ediSeparators;
        try {
            // On ISA failure the result has no separators or segment count, only the error line
            // and the raw text.
            ediSeparators = IsaParser.attemptToParseISA(new StringReader(ediText));
        } catch (InvalidEdiException e) {
            // keep as much of the input as a typical ISA segment is long
            parsedLine = new ParsedLine(StringUtils.left(ediText, IsaParser.ISA_V5_SAMPLE.length()), 0);
            parsedLine.addError(new ParsingError(e.getMessage()));
            results.invalidLines().add(parsedLine);
            results.sanitizedEdiString(ediText);
            return results;
        }

        // Go through input text and parse it into list of segments (lines)
        int segmentCount = 0;
        final var segmentStrings = StringUtils.splitPreserveAllTokens(ediText, ediSeparators.segmentTerminator());
        var buf = new StringBuilder();
        int lineCount = 0;
        for (String segStr : segmentStrings) {
            // The line number counts non-blank lines only, not token positions.
            parsedLine = parseEdiLine(lineCount, segStr, ediSeparators);
            var ediLine = parsedLine.line();

            // keep processed line for the output
            if (!buf.isEmpty() && buf.charAt(buf.length() - 1) != '\n') {
                buf.append("\n");
            }
            buf.append(ediLine);

            if (StringUtils.isNotBlank(ediLine)) {
                if (!parsedLine.parsingErrors().isEmpty()) {
                    results.invalidLines().add(parsedLine);
                } else {
                    segmentCount++;
                }
                lineCount++;
            }
        }

        // In case of invalid type we might end up with the whole file being counted as invalid lines
        if (!results.invalidLines().isEmpty() && (lineCount / results.invalidLines().size() < 3)) {
            parsedLine = results.invalidLines().get(0);
            // Index 0 puts the summary ahead of that line's own errors.
            parsedLine.parsingErrors().add(0, new ParsingError("Too many EDI parsing errors, make sure your file is a text file in X12 EDI format"));
            buf = new StringBuilder();
        }

        return results
                .sanitizedEdiString(StringUtils.strip(buf.toString()))
                .segmentCount(segmentCount)
                .ediSeparators(ediSeparators);
    }

    // remove (comment) or delete this func if not used
    private ParsedLine parseEdiLine(int lineNumber, String ediLine, EdiSeparators ediSeparators) {
        ediLine = StringUtils.stripToEmpty(ediLine);
        ediLine = ediLine.replaceAll("\\R", "");
        final var parsedLine = new ParsedLine(ediLine, lineNumber);

        if (StringUtils.isNotEmpty(ediLine)) {
            // Check if it at least contains the separator:
            var eltSep = ediSeparators.elementSeparator();
            if (!StringUtils.contains(ediLine, eltSep)) {
                ediConsoleLogger.warn("This line does not contain the EDI element separator '{}'", eltSep);
            }
            // Check if line starts with a segment ID:
            // Segment ID length should be 2-3 chars; ID start with a letter;
            // Then the element separator should follow after segment id
            final var segName = StringUtils.substringBefore(ediLine, eltSep);
            if (StringUtils.isBlank(segName)) {
                parsedLine.addError("Line without a segment ID");
            } else {
                // We allow only shorter segment ids, but also we don't know segment terminator, so it might be
                // included here or not...
                if (StringUtils.length(segName) > 3) {
                    parsedLine.addError("Segment ID is too long: '%s'", segName);
                }
                final var firstChar = StringUtils.left(ediLine, 1);
                if (!StringUtils.isAlpha(firstChar)) {
                    // A line not starting with a letter reports only this error, not the
                    // alphanumeric check too.
                    parsedLine.addError("Segment ID does not start with a letter: '%s'", segName);
                } else if (!StringUtils.isAlphanumeric(segName)) {
                    parsedLine.addError("Segment ID can contain only letters and digits: '%s'", segName);
                }
            }

            // Measured before the terminator is appended below.
            if (ediLine.length() > 3000) {
                parsedLine.addError("Line is too long");
            }

            if (!ediLine.endsWith(ediSeparators.segmentTerminator())) {
                // TODO: when fully remove/deprecate the old logic, we should reconsider how errors are handled
                // and pushed the line on output or for skipping vs terminating with error
                // we just append the segment terminator and hope this will heal the error
                parsedLine.appendToLine(ediSeparators.segmentTerminator());
            }
        }
        return parsedLine;
    }
}
