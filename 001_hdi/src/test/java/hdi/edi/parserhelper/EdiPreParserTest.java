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

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdiPreParserTest {
    private static final String ISA =
            "ISA|00|          |00|          |ZZ|SENDERID       |ZZ|RECEIVERID     |240101|1200|^|00501|000000001|0|P|>!";

    private final EdiPreParser preParser = new EdiPreParser();

    @Test
    void x12WithOwnSeparatorsAndLineBreaks() {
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
        assertEquals(7, results.segmentCount());
        assertTrue(results.invalidLines().isEmpty());
    }

    @Test
    void x12WithoutIsaIsProbedForDefaultSeparators() {
        EdiPreParsingResults results = preParser.preParseEdi("ST*837*1~\nSE*1*1~");
        assertTrue(results.isEdiValid());
        assertTrue(results.ediSeparators().isIsaNotFound());
        assertEquals("ST*837*1~\nSE*1*1~", results.sanitizedEdiString());
        assertEquals(2, results.segmentCount());

        String notEdi = "just some text\nwithout separators";
        results = preParser.preParseEdi(notEdi);
        assertFalse(results.isEdiValid());
        assertEquals(notEdi, results.sanitizedEdiString());
        assertNull(results.ediSeparators());
        assertEquals(0, results.segmentCount());
    }

    /**
     * Invalid lines are reported by the line checks of preParseX12Edi, which preParseEdi does not call.
     */
    @Test
    void x12BadLineIsReportedWithItsErrors() throws Exception {
        Method preParseX12Edi = EdiPreParser.class.getDeclaredMethod("preParseX12Edi", String.class);
        preParseX12Edi.setAccessible(true);
        String edi = ISA + "\nGS|HC|S|R|20240101|1200|1|X|005010X222A1!\nST|837|0001!\n1SEGMENT|A!\n"
                + "|B!\nSE|5|0001!\nGE|1|1!\nIEA|1|000000001!";

        var results = (EdiPreParsingResults) preParseX12Edi.invoke(preParser, edi);

        assertEquals(6, results.segmentCount());
        assertEquals(2, results.invalidLines().size());
        ParsedLine badLine = results.invalidLines().get(0);
        assertEquals(3, badLine.lineNumber());
        assertEquals("1SEGMENT|A!", badLine.line());
        assertEquals(List.of("Segment ID is too long: '1SEGMENT'", "Segment ID does not start with a letter: '1SEGMENT'"),
                badLine.parsingErrors().stream().map(ParsingError::message).toList());
        assertEquals("Line without a segment ID", results.invalidLines().get(1).parsingErrors().get(0).message());
        assertTrue(results.sanitizedEdiString().contains("\n1SEGMENT|A!\n|B!\nSE|5|0001!"));

        // mostly invalid lines: the first one gets the summary error and no text is kept
        results = (EdiPreParsingResults) preParseX12Edi.invoke(preParser, ISA + "\n1A|x!\n2B|y!");
        assertEquals("Too many EDI parsing errors, make sure your file is a text file in X12 EDI format",
                results.invalidLines().get(0).parsingErrors().get(0).message());
        assertEquals("", results.sanitizedEdiString());
    }

    @Test
    void ncpdpIsRecognisedWithItsSeparators() {
        String ncpdp = "\n 610020D0B1PCN1234567" + "\u001E\u001CAM04\u001CC2MEMBER01"
                + "\u001D\u001E\u001CAM07\u001CD7123\u001CE730000 \n";

        EdiPreParsingResults results = preParser.preParseEdi(ncpdp, InputStandardType.NCPDP);

        assertSame(EdiSeparators.NCPDP_SEPARATORS, results.ediSeparators());
        assertEquals("610020D0B1PCN1234567\u241E\u241CAM04\u241CC2MEMBER01\u241D\u241E\u241CAM07\u241CD7123\u241CE730000",
                results.sanitizedEdiString());
    }

    @Test
    void unknownInputTypeIsRejected() {
        assertThrows(InvalidEdiException.class, () -> preParser.preParseEdi("ISA", null));
    }
}
