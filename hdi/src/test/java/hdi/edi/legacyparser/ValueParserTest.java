/*
 * Turns raw element strings into values according to an OpenEDI format, then checks both the
 * values returned and the errors collected in a shared list.
 */
package hdi.edi.legacyparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hdi.edi.openedi.InputStandardType;
import hdi.edi.parserhelper.ParsingError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValueParserTest {
    private final ValueParser valueParser = new ValueParser();
    /**
     * JUnit creates a new instance for each test method, so this list starts out empty in every
     * test.
     */
    private final List<ParsingError> errors = new ArrayList<>();

    private Object parse(InputStandardType standard, String format, String rawVal) {
        // The field is always named "amount", so error messages end with "for amount". Type and
        // scale are both taken from the format string.
        var meta = new FieldMeta(standard, "amount", EdiDataType.fromOpenEdiFormat(format),
                EdiDataType.extractScale(format));
        return valueParser.parseValue(meta, rawVal, errors);
    }

    @Test
    void x12Numbers() {
        assertEquals(new BigDecimal("-12.5"), parse(InputStandardType.EDI, "X12_R", "-12.5"));
        // N2 means two implied decimals, so "-12345" gives -123.45.
        assertEquals(new BigDecimal("-123.45"), parse(InputStandardType.EDI, "X12_N2", "-12345"));
        assertEquals(new BigDecimal("12345678901"), parse(InputStandardType.EDI, "X12_N0", "12345678901"));
        // A value of only blanks gives null instead of a number or an error.
        assertNull(parse(InputStandardType.EDI, "X12_N0", " "));
        // Alphanumeric values keep their leading and trailing spaces.
        assertEquals(" AB ", parse(InputStandardType.EDI, "X12_AN", " AB "));
        assertEquals(List.of(), errors);
    }

    @Test
    void invalidNumberIsReportedAndKeptRaw() {
        // overpunch is NCPDP only
        assertEquals("125{", parse(InputStandardType.EDI, "X12_N2", "125{"));
        // "12X4" is not a number, so it is reported and returned unchanged.
        assertEquals("12X4", parse(InputStandardType.NCPDP, "TELCO_N3", "12X4"));
        assertEquals(List.of("Invalid NUMERIC value '125{' for amount", "Invalid NUMERIC value '12X4' for amount"),
                errors.stream().map(ParsingError::message).toList());
    }
}
