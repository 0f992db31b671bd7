/*
 * Checks the field dictionary built from ClaimCsv annotations for professional claims: the EDI
 * elements and qualifiers listed for each field, fields left out for this transaction type, the
 * HTML row of a field, and the excluded-field names with a prefix. Also checks which extra
 * CodeEntity fields a primary code type adds.
 */
package hdi.edi.dict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.csv.ClaimCsv;
import hdi.edi.parser.DataType;
import hdi.edi.parser.TransactionType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DictMgrTest {

    @Test
    void professionalClaimDictionaryListsFieldsWithElementsAndQualifiers() {
        List<DictField> fields = DictMgr.createDictFieldsFromAnnotation(ClaimCsv.class, TransactionType.PROF, null);
        // The map joins each field's elements and qualifiers with ", ". toMap throws on a
        // duplicate name, so the test also requires each field name to be unique.
        Map<String, String> ediByName = fields.stream().collect(Collectors.toMap(DictField::name,
                f -> f.ediAndQualifiers().stream().map(Object::toString).collect(Collectors.joining(", "))));

        // Each entry is the element, or a segment with " *" and its qualifier, as in "NM1 *85".
        assertEquals("CLM01", ediByName.get("patientControlNumber"));
        assertEquals("BHT04, BHT05", ediByName.get("transactionCreationDateTime"));
        assertEquals("NM1 *85", ediByName.get("billingProvider"));
        assertEquals("DTP02 *431", ediByName.get("onsetOfCurrentIllnessOrInjuryDate"));
        assertEquals("REF02 *G1", ediByName.get("priorAuthorizationNumber"));
        assertEquals("HI *ABK, HI *ABF", ediByName.get("diags"));
        // SV2 is the institutional line and is dropped from a professional dictionary
        assertEquals("SV1", ediByName.get("lines"));
        // the annotation of the master class (PaymentCsv) describes the field
        assertEquals("ST02", ediByName.get("transactionControlNumber"));
        // statementDateFrom is not in the professional dictionary.
        assertFalse(ediByName.containsKey("statementDateFrom"));

        DictField diags = fields.stream().filter(f -> f.name().equals("diags")).findFirst().orElseThrow();
        // A list of codes links to the Code type and to a code lookup for its code type.
        assertTrue(diags.toDictRow().contains("<td class='type'>List of <a href='#code'>Code</a></td>"));
        assertTrue(diags.toDictRow().contains("code-lookup/?type=DIAGNOSIS"));
        // a field made without an object type describes its own type
        assertTrue(new DictField().name("lineCount").type(DataType.INT).toDictRow().contains("<td class='type'>Integer</td>"));

        // Each excluded name carries the given "Claim." prefix.
        List<String> excluded = DictMgr.getExcludedFieldsForTransaction(ClaimCsv.class, TransactionType.PROF, "Claim.");
        assertTrue(excluded.containsAll(List.of("Claim.statementDateFrom", "Claim.admissionTypeCode")));
        assertFalse(excluded.contains("Claim.onsetOfCurrentIllnessOrInjuryDate"));
    }

    @Test
    void codeTypeFilterAddsTheFieldsOfThatCodeType() {
        // With no code type, only code and desc are listed; procedure adds modifiers, and
        // diagnosis on institutional claims adds presentOnAdmissionIndicator.
        assertEquals(List.of("code", "desc"), names(null, TransactionType.PROF));
        assertEquals(List.of("code", "desc", "modifiers"), names(PrimaryCodeType.PROCEDURE, TransactionType.PROF));
        assertEquals(List.of("code", "desc", "presentOnAdmissionIndicator"),
                names(PrimaryCodeType.DIAGNOSIS, TransactionType.INST));
    }

    private static List<String> names(PrimaryCodeType codeType, TransactionType tranType) {
        return DictMgr.createDictFieldsFromAnnotation(CodeEntity.class, tranType, codeType).stream()
                .map(DictField::name).toList();
    }
}
