package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.parserhelper.EdiTextRenderer;
import hdi.model.enumtype.ReferenceType;

import java.util.List;

import org.junit.jupiter.api.Test;

class QueriesAndRenderingTest {

    @Test
    void queriesFindSegmentsByTypeNameLoopAndQualifier() {
        EdiParsingResults results = parse("837p.edi");

        EdiSeg clm = results.findFirstSegByType(SegmentType.CLM);
        assertEquals("PCN1001", clm.eltSet().eltByName("patient_control_number").stringVal());
        assertEquals(4, results.findSegsByType(SegmentType.SV1).size());
        assertEquals(6, results.findSegsByType(SegmentType.SV1, SegmentType.CLM).size());
        // DTP 472 of the four lines, not the claim dates of loop 2300
        assertEquals(4, results.findSegsByLoopAndType("2400", SegmentType.DTP).size());
        // a loop number matches the loops it starts: the subscriber (2010BA) and payer (2010BB) names
        assertEquals(2, results.findSegsByLoopAndType("2010B", SegmentType.NM1).size());
        assertEquals(clm, results.findFirstSegByName("CLAIM_INFORMATION"));

        EdiSeg priorAuth = results.findFirstSegByTypeAndQualifier(SegmentType.REF, ReferenceType.PRIOR_AUTHORIZATION_NUMBER);
        assertEquals("PA778899", priorAuth.eltSet().eltByPosition(2).stringVal());
        assertNull(results.findFirstSegByTypeAndQualifier(SegmentType.DTP, ReferenceType.PRIOR_AUTHORIZATION_NUMBER));

        assertEquals(0, results.unknownSegCount());
        assertEquals(List.of("ZZZ"), List.copyOf(parse("malformed.edi").unknownSegTypes()));
    }

    @Test
    void segmentTreeRendersAsIndentedTextWithElementNamesAndValues() {
        EdiSeg clm = parse("837p.edi").findFirstSegByType(SegmentType.CLM);

        String text = EdiSeg.toFormattedStringWithChildren(List.of(clm));

        String nl = System.lineSeparator();
        assertTrue(text.startsWith("CLM claim_information [loop 2300]" + nl + "  patient_control_number: PCN1001" + nl), text);
        assertTrue(text.contains(nl + "  DTP "), text);
        assertTrue(text.contains(nl + "    date_time_qualifier: 431 - Onset of Current Symptoms Date" + nl), text);
        assertTrue(text.contains(nl + "    onset_of_current_illness_or_injury_date: 2024-01-02" + nl), text);
        assertTrue(text.contains(nl + "    SV1 professional_service [loop 2400]" + nl), text);
        Elt diag = clm.findChildSegs(SegmentType.HI).get(0).eltSet().eltByIndex(0);
        assertEquals("health_care_code_information: { code_list_qualifier_code: ABK - ICD-10-CM Principal Diagnosis, "
                + "industry_code: M25561 }", diag.toFormattedString());

        String flat = new EdiTextRenderer().useFriendlyNames(true).renderSegsAsString(List.of(clm));
        assertTrue(flat.startsWith("CLM Claim Information [loop 2300]" + nl), flat);
        assertTrue(flat.contains(nl + "SV1 Professional Service [loop 2400]" + nl), flat);
        assertTrue(flat.contains(nl + "  Patient Control Number: PCN1001" + nl), flat);
    }

    private static EdiParsingResults parse(String sample) {
        try (EdiParser parser = new EdiParser(ParserBehindLicense.sample(sample)).isSplitMode(false).maxNumberOfIssues(50)) {
            return ParserBehindLicense.parse(parser, 100);
        }
    }
}
