/*
 * Builds acknowledgments and persistence-ready entities from parsed sample files. Each sample is
 * parsed whole, not split, through ParserBehindLicense. Claim results are gathered in a
 * ClaimPaymentContainer, and genAckEdi then writes one 999 transaction per claim transaction.
 * Single claims and payments go through prepForPersistence before their ids, normalized code
 * metrics and search words are read.
 */
package hdi.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParserBehindLicense;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AckAndPersistenceTest {

    @Test
    void oneAcknowledgmentPerClaimTransactionWithItsControlNumbers() {
        // The order of the add calls sets the ST02 control numbers of the acks: the first results
        // added get 0000, the next 0001.
        ClaimPaymentContainer container = new ClaimPaymentContainer();
        container.add(ClaimPaymentContainer.fromParsingResults(parse("837p.edi"), false));
        container.add(ClaimPaymentContainer.fromParsingResults(parse("837i.edi"), false));

        container.genAckEdi();

        // GS06, ST02 and ST03 of each parsed transaction
        String nl = System.lineSeparator();
        // Segments inside one ack are joined by "\n", but each ack ends with the platform line
        // separator. AK1 carries the group code, GS06 and the version. AK2 carries the
        // acknowledged ST01, ST02 and ST03. SE counts the six segments from ST to SE.
        assertEquals(String.join("\n", "ST*999*0000*005010X231A1~", "AK1*HC*101*005010X222A1~", "AK2*837*0001*005010X222A1~",
                "IK5*A~", "AK9*A*1*1*1~", "SE*6*0000~") + nl
                + String.join("\n", "ST*999*0001*005010X231A1~", "AK1*HC*102*005010X223A2~", "AK2*837*0001*005010X223A2~",
                "IK5*A~", "AK9*A*1*1*1~", "SE*6*0001~") + nl, container.ackEdi());
    }

    @Test
    void claimPreparedForPersistenceHasIdsNormalizedCodesAndSearchWords() {
        Claim claim = parse("837p.edi").claims().get(0);

        // Ids, code entities and search words are asserted only after this call.
        claim.prepForPersistence();

        assertNotNull(claim.id());
        assertEquals(2, claim.lineCount());
        Map<String, NormalizedCodeEntity> codes = byId(claim.claimTransaction().codeEnts());
        assertMetrics(codes.get("CPT:99213"), 1, "150");
        assertMetrics(codes.get("HCPCS:J1030"), 1, "100");
        // The NDC shares the J1030 service line, so it takes that line's charge of 100.
        assertMetrics(codes.get("NDC:12345678901"), 1, "100");
        // diagnoses are claim-level codes: every line and the claim charge
        assertMetrics(codes.get("ICD_10:I10"), 2, "250");
        assertTrue(codes.get("CPT:99213").searchWords().containsAll(Set.of("99213", "code:99213", "25", "subtype:cpt")));

        // Search words are lowercase tokens taken from identifiers, names, codes and the sample
        // file name; on failure the message prints the whole set.
        assertTrue(claim.searchWords().containsAll(Set.of("pcn1001", "pa778899", "code:99213", "m25561", "doe", "mem123456",
                "acme", "837p.edi")), claim.searchWords().toString());
        assertFalse(claim.searchWords().contains(null));
        assertEquals("MEM123456 - DOE", claim.subscriber().person().idName());
        assertTrue(claim.claimTransaction().billingProvider().searchWords().containsAll(Set.of("sunshine", "npi:1234567893")));
    }

    @Test
    void paymentPreparedForPersistenceSumsAdjustmentsPerReasonCode() {
        Payment payment = parse("835.edi").payments().get(0);

        payment.prepForPersistence();

        assertNotNull(payment.id());
        Map<String, NormalizedCodeEntity> codes = byId(payment.codeEnts());
        assertMetrics(codes.get("CPT:99213"), 1, "150");
        // compareTo is used rather than equals, so a scale difference such as 110 against 110.00
        // does not fail the check.
        assertEquals(0, new BigDecimal("110").compareTo(codes.get("CPT:99213").paymentAmount()));
        // line-level reason codes: 45 on both lines (30 + 10), 253 on the first line
        assertEquals(2, codes.get("CARC:45").lineCount());
        assertEquals(0, new BigDecimal("40").compareTo(codes.get("CARC:45").adjustmentAmount()));
        assertEquals(0, new BigDecimal("10").compareTo(codes.get("CARC:253").adjustmentAmount()));
        // a claim-level reason code takes every line and the claim amounts
        assertMetrics(codes.get("CARC:1"), 2, "250");
        // Besides the claim charge of 250, the claim-level adjustment of 20 is credited once to
        // this code.
        assertEquals(0, new BigDecimal("20").compareTo(codes.get("CARC:1").adjustmentAmount()));
        assertTrue(payment.searchWords().containsAll(Set.of("pcn1001", "payerclm0001", "acme", "sunshine", "code:45")),
                payment.searchWords().toString());
    }

    /**
     * A missing code fails at assertNotNull first. The code id serves as the failure message, and
     * the charge is compared with compareTo, so BigDecimal scale does not matter.
     */
    private static void assertMetrics(NormalizedCodeEntity codeEnt, int lineCount, String chargeAmount) {
        assertNotNull(codeEnt);
        assertEquals(lineCount, codeEnt.lineCount(), codeEnt.id());
        assertEquals(0, new BigDecimal(chargeAmount).compareTo(codeEnt.chargeAmount()), codeEnt.id());
    }

    private static Map<String, NormalizedCodeEntity> byId(List<NormalizedCodeEntity> codeEnts) {
        // When ids repeat, the first entity is kept; without the merge function, toMap would throw
        // IllegalStateException.
        return codeEnts.stream().collect(Collectors.toMap(NormalizedCodeEntity::id, Function.identity(), (a, b) -> a));
    }

    private static EdiParsingResults parse(String sample) {
        // Whole-file parse with split mode off and at most 50 issues; try-with-resources closes
        // the parser once the results are returned.
        try (EdiParser parser = new EdiParser(ParserBehindLicense.sample(sample)).isSplitMode(false).maxNumberOfIssues(50)) {
            return ParserBehindLicense.parse(parser, 100);
        }
    }
}
