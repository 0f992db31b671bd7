/*
 * Feeds raw X12 and NCPDP text through EdiPreParser.preParseEdi and checks the separators it
 * detects, the sanitized text it rebuilds, the number of segments it counts and its validity flag.
 * X12 input uses the one-argument call. NCPDP input and the null-type rejection use the
 * two-argument call with an InputStandardType.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.openedi.InputStandardType;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.InvalidEdiException;

import java.util.List;

import org.junit.jupiter.api.Test;

class EdiPreParserTest {
    /**
     * Fixed-width interchange header that the separators are read from: the first test expects '|'
     * for elements, '!' for segments, '>' for components and '^' for repetitions.
     */
    private static final String ISA =
            "ISA|00|          |00|          |ZZ|SENDERID       |ZZ|RECEIVERID     |240101|1200|^|00501|000000001|0|P|>!";

    /**
     * JUnit 5 creates a new test-class instance for each test method by default, so each test gets
     * its own parser.
     */
    private final EdiPreParser preParser = new EdiPreParser();

    @Test
    void x12WithOwnSeparatorsAndLineBreaks() {
        // Leading CRLF and spaces, a CRLF after each segment, and a BHT broken across a line break
        // check that the sanitized text drops the padding, joins the wrapped segment and puts a
        // plain "\n" between segments.
        String edi = "\r\n  " + ISA + "\r\nGS|HC|S|R|20240101|1200|1|X|005010X222A1!\r\nST|837|0001!\r\n"
                + "BHT|0019|00|B1|\r\n20240101|1200|CH!\r\nNOTE!\r\nSE|4|0001!\r\nGE|1|1!\r\nIEA|1|000000001!\r\n";

        EdiPreParsingResults results = preParser.preParseEdi(edi);

        assertTrue(results.isEdiValid());
        EdiSeparators seps = results.ediSeparators();
        assertEquals(List.of("|", "!", ">", "^"), List.of(seps.elementSeparator(), seps.segmentTerminator(),
                seps.componentElementSeparator(), seps.repetitionSeparator()));
        assertFalse(seps.isIsaNotFound());
        // the wrapped BHT is joined; NOTE has no element separator: kept but not counted
        assertEquals(ISA + "\nGS|HC|S|R|20240101|1200|1|X|005010X222A1!\nST|837|0001!\n"
                + "BHT|0019|00|B1|20240101|1200|CH!\nNOTE!\nSE|4|0001!\nGE|1|1!\nIEA|1|000000001!",
                results.sanitizedEdiString());
        // ISA, GS, ST, BHT, SE, GE and IEA make seven.
        assertEquals(7, results.segmentCount());
        assertTrue(results.invalidLines().isEmpty());
    }

    @Test
    void x12WithoutIsaIsProbedForDefaultSeparators() {
        // With no ISA header the separators cannot be read from one, so the input is probed; '*'
        // and '~' are accepted here and the text comes back as given.
        EdiPreParsingResults results = preParser.preParseEdi("ST*837*1~\nSE*1*1~");
        assertTrue(results.isEdiValid());
        assertTrue(results.ediSeparators().isIsaNotFound());
        assertEquals("ST*837*1~\nSE*1*1~", results.sanitizedEdiString());
        assertEquals(2, results.segmentCount());

        String notEdi = "just some text\nwithout separators";
        // Text with neither candidate separator is reported invalid and returned unchanged, with
        // null separators and a zero count.
        results = preParser.preParseEdi(notEdi);
        assertFalse(results.isEdiValid());
        assertEquals(notEdi, results.sanitizedEdiString());
        assertNull(results.ediSeparators());
        assertEquals(0, results.segmentCount());
    }

    @Test
    void ncpdpIsPreParsedWithItsSeparators() {
        // The leading newline and space, and the trailing space and newline, must be trimmed away.
        String ncpdp = "\n 610020D0B1PCN1234567" + "\u001E\u001CAM04\u001CC2MEMBER01"
                + "\u001D\u001E\u001CAM07\u001CD7123\u001CE730000 \n";

        EdiPreParsingResults results = preParser.preParseEdi(ncpdp, InputStandardType.NCPDP);

        assertSame(EdiSeparators.NCPDP_SEPARATORS, results.ediSeparators());
        // The control characters U+001E, U+001C and U+001D come back as the visible symbols
        // U+241E, U+241C and U+241D. The separators are the shared NCPDP_SEPARATORS instance
        // itself.
        assertEquals("610020D0B1PCN1234567\u241E\u241CAM04\u241CC2MEMBER01\u241D\u241E\u241CAM07\u241CD7123\u241CE730000",
                results.sanitizedEdiString());
    }

    @Test
    void unknownInputTypeIsRejected() {
        // A null input type is not replaced by a default standard; it raises InvalidEdiException.
        assertThrows(InvalidEdiException.class, () -> preParser.preParseEdi("ISA", null));
    }
}
