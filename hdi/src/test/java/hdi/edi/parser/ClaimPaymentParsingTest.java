/*
 * Parses the 837P, 837I, 837D and 835 samples in transaction mode and checks the claims and
 * payments built from them: their amounts, parties, codes, dates and service lines. A few tests
 * edit the sample text first, to cover another payer's loops, fractional quantities and
 * institutional payments. The small helpers format codes, procedures and adjustments as strings,
 * so that each assertion can compare many values at once.
 */
package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.codeent.CodeEntity;
import hdi.model.ClaimPaymentContainer;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.Payment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/**
 * Claims and payments built from the samples in transaction mode, behind the license check.
 */
class ClaimPaymentParsingTest {

  /**
   * Parses in transaction mode with at most 50 issues, passing -1 where the split-mode tests pass
   * a chunk size, and requires that parsing is done.
   */
  static EdiParsingResults parseSample(String name) {
    EdiParser parser = new EdiParser(ParserBehindLicense.sample(name)).isSplitMode(false).maxNumberOfIssues(50);
    EdiParsingResults results = ParserBehindLicense.parse(parser, -1);
    assertTrue(results.isDone());
    return results;
  }

  static List<String> codes(List<CodeEntity> codeEntities) {
    // A null list gives an empty list, so a missing list prints as [].
    return codeEntities == null ? List.of() : codeEntities.stream().map(CodeEntity::code).toList();
  }

  static String procedure(ServiceLine line) {
    // Prints the code followed by its modifier list, as in "99213[25]". A procedure with no
    // modifiers ends in "[]", which the institutional test strips.
    return line.procedure().code() + codes(line.procedure().modifiers());
  }

  static String adjustments(List<Adjustment> adjustments) {
    // Prints group/reason/amount for each adjustment inside list brackets, as in "[PR/1/20.00]".
    return adjustments.stream().map(a -> a.group().ediValue() + "/" + a.reason().code() + "/" + a.amount()).toList()
        .toString();
  }

  @Test
  void professionalClaims() {
    EdiParsingResults results = parseSample("837p.edi");
    assertEquals(List.of(), results.parsingIssues());
    List<Claim> claims = results.claims();
    assertEquals(2, claims.size());

    Claim claim = claims.get(0);
    assertEquals("PCN1001", claim.patientControlNumber());
    // BigDecimal.equals also compares scale, so the amount must be exactly 250.00, not 250.
    assertEquals(new BigDecimal("250.00"), claim.chargeAmount());
    assertEquals("SUNSHINE FAMILY CLINIC 1234567893",
        claim.billingProvider().lastNameOrOrgName() + " " + claim.billingProvider().identifier());
    assertEquals("207Q00000X", claim.billingProvider().providerTaxonomy().code());
    assertEquals("DOE, JOHN A MEM123456", claim.subscriber().name() + " " + claim.subscriber().person().identifier());
    assertEquals("ACME HEALTH PLAN PAYER01",
        claim.subscriber().payer().lastNameOrOrgName() + " " + claim.subscriber().payer().identifier());
    assertEquals(List.of("M25561", "E119", "I10"), codes(claim.diags()));
    assertEquals(LocalDate.of(2024, 1, 2), claim.onsetOfCurrentIllnessOrInjuryDate());
    assertEquals(LocalDate.of(2024, 1, 3) + ".." + LocalDate.of(2024, 1, 17),
        claim.disabilityDateFrom() + ".." + claim.disabilityDateTo());
    assertEquals("PA778899", claim.priorAuthorizationNumber());
    assertEquals("11 1", claim.facilityCode().code() + " " + claim.frequencyCode().code());
    // A new claim has no place-of-service code, so its description is null.
    assertNull(new Claim().getPlaceOfServiceCodeDesc());
    // Takes the first other provider and strips the comma from its full name.
    assertEquals("SMITH ROBERT J 2345678900", claim.providers().stream()
        .map(p -> p.fullName().replace(",", "") + " " + p.identifier()).findFirst().orElseThrow());

    ServiceLine line1 = claim.lines().get(0);
    assertEquals("99213[25] 150.00 2024-01-10", procedure(line1) + " " + line1.chargeAmount() + " " + line1.serviceDateFrom());
    // CSV output works on copies
    assertEquals(line1.procedure(), new CodeEntity(line1.procedure()));
    assertEquals(List.of("M25561", "E119"), codes(line1.diags()));
    ServiceLine line2 = claim.lines().get(1);
    assertEquals("J1030[RT] 100.00", procedure(line2) + " " + line2.chargeAmount());
    assertEquals("12345678901 2.00", line2.drug().code() + " " + line2.drugQuantity());
    assertEquals("LINE1001B", line2.sourceLineId());

    Claim claim2 = claims.get(1);
    assertEquals("PCN1002 300.00", claim2.patientControlNumber() + " " + claim2.chargeAmount());
    ServiceLine line4 = claim2.lines().get(1);
    // More than one modifier prints in order, as in [GP, 59].
    assertEquals("97110[GP, 59] 100.00 4 2024-02-01..2024-02-03", procedure(line4) + " " + line4.chargeAmount() + " "
        + line4.unitCount() + " " + line4.serviceDateFrom() + ".." + line4.serviceDateTo());
    // The claim's service end date matches the end date of its last line, 2024-02-03.
    assertEquals(LocalDate.of(2024, 2, 3), claim2.serviceDateTo());
    var otherSubscriber = claim2.otherSubscribers().get(0);
    assertEquals("DOE, JANE SECOND INSURANCE CO OPA12345 80.00", otherSubscriber.name() + " "
        + otherSubscriber.payer().lastNameOrOrgName() + " " + otherSubscriber.payerPriorAuthorizationNumber() + " "
        + otherSubscriber.payerPaidAmount());
    // Copying the other subscriber keeps its prior authorization number.
    assertEquals("OPA12345", new PatientSubscriber(otherSubscriber).payerPriorAuthorizationNumber());
    assertEquals("[PR/1/20.00]", adjustments(otherSubscriber.adjustments()));
  }

  /**
   * A claim after one with another payer's subscriber and billing provider (loops 2320, 2330G)
   * keeps the subscriber and billing provider of its own levels.
   */
  @Test
  void claimAfterOtherPayerLoopsKeepsItsSubscriberAndBillingProvider() throws Exception {
    String text = SplitModeAndIssuesTest.text("837p.edi");
    // substringBetween returns the first claim's segments after "CLM*PCN1001", so adding the
    // "CLM*PCN1003" prefix rebuilds a full copy of that claim with a new PCN.
    String claim = "CLM*PCN1003" + StringUtils.substringBetween(text, "CLM*PCN1001", "CLM*PCN1002");
    // An NM1*85 is added inside the other payer's loop, and the copied claim is placed before
    // SE*61, so it becomes the third claim.
    text = text.replace("REF*G1*OPA12345~", "REF*G1*OPA12345~\nNM1*85*2~").replace("SE*61", claim + "SE*61");
    Claim third = SegmentTreeParsingTest.parseText(text).claims().get(2);
    assertEquals("PCN1003 DOE, JOHN A SUNSHINE FAMILY CLINIC", third.patientControlNumber() + " "
        + third.subscriber().name() + " " + third.billingProvider().lastNameOrOrgName());
  }

  @Test
  void quantitiesKeepDigitsBeyondTheSecondDecimal() throws Exception {
    // The drug quantity of the first claim's second line changes from 2 to 0.125.
    String text = SplitModeAndIssuesTest.text("837p.edi").replace("CTP****2*UN~", "CTP****0.125*UN~");
    ServiceLine line = SegmentTreeParsingTest.parseText(text).claims().get(0).lines().get(1);
    // The value must stay 0.125 exactly, with no rounding to two decimals.
    assertEquals(new BigDecimal("0.125"), line.drugQuantity());
  }

  @Test
  void institutionalClaims() {
    List<Claim> claims = parseSample("837i.edi").claims();
    assertEquals(2, claims.size());
    Claim claim = claims.get(0);
    assertEquals("PCN2001 1500.00", claim.patientControlNumber() + " " + claim.chargeAmount());
    // Each line's revenue code, procedure without modifiers and charge, plus the unit count of the
    // second line, go into one string.
    assertEquals("0360 27130 1200.00, 0300 85025 300.00 3", claim.lines().get(0).revenueCode().code() + " "
        + procedure(claim.lines().get(0)).replace("[]", "") + " " + claim.lines().get(0).chargeAmount() + ", "
        + claim.lines().get(1).revenueCode().code() + " " + procedure(claim.lines().get(1)).replace("[]", "") + " "
        + claim.lines().get(1).chargeAmount() + " " + claim.lines().get(1).unitCount());
    assertEquals(List.of("M1611", "M25551", "I10", "E785"), codes(claim.diags()));
    assertEquals(List.of("0SR9019", "0SRB019"), codes(claim.procs()));
    assertEquals(List.of("11"), codes(claim.occurrences()));
    assertEquals(LocalDate.of(2024, 2, 15), claim.occurrences().get(0).occurrenceDate());
    assertEquals("70 2024-02-20..2024-02-25", claim.occurrenceSpans().get(0).code() + " "
        + claim.occurrenceSpans().get(0).occurrenceDate() + ".." + claim.occurrenceSpans().get(0).occurrenceEndDate());
    assertEquals(List.of("09"), codes(claim.conditions()));
    assertEquals("80 3.00, A1 250.00", claim.valueInfos().get(0).code() + " " + claim.valueInfos().get(0).amount() + ", "
        + claim.valueInfos().get(1).code() + " " + claim.valueInfos().get(1).amount());
    assertEquals(LocalDate.of(2024, 3, 1) + ".." + LocalDate.of(2024, 3, 4),
        claim.statementDateFrom() + ".." + claim.statementDateTo());
    // The admission date and hour come together as one LocalDateTime.
    assertEquals(LocalDateTime.of(2024, 3, 1, 8, 15), claim.admissionDateAndHour());
    assertEquals(LocalTime.of(11, 30), claim.dischargeTime());
    assertEquals("1 7 01", claim.admissionTypeCode() + " " + claim.admissionSourceCode() + " " + claim.patientStatusCode());
    assertEquals("PCN2002 800.00 POE", claims.get(1).patientControlNumber() + " " + claims.get(1).chargeAmount() + " "
        + claims.get(1).subscriber().person().lastNameOrOrgName());
  }

  @Test
  void dentalClaims() {
    List<Claim> claims = parseSample("837d.edi").claims();
    assertEquals(2, claims.size());
    Claim claim = claims.get(0);
    assertEquals("PCN3001 200.00 DOE, EMMA", claim.patientControlNumber() + " " + claim.chargeAmount() + " "
        + claim.patient().name());
    ServiceLine line = claim.lines().get(1);
    // Shows the first tooth's code and its surface codes.
    assertEquals("D2392 140.00 3 [M, O]", line.procedure().code() + " " + line.chargeAmount() + " "
        + line.toothInfos().get(0).code() + " " + line.toothInfos().get(0).surfaceCodes());
    Claim claim2 = claims.get(1);
    assertEquals("PCN3002 550.00 [10, 20]", claim2.patientControlNumber() + " " + claim2.chargeAmount() + " "
        + claim2.lines().get(0).oralCavityDesignationCodes());
  }

  @Test
  void payments() {
    EdiParsingResults results = parseSample("835.edi");
    List<Payment> payments = results.payments();
    assertEquals(2, payments.size());
    Payment payment = payments.get(0);
    assertEquals("PCN1001 250.00 180.00 20.00", payment.patientControlNumber() + " " + payment.chargeAmount() + " "
        + payment.paymentAmount() + " " + payment.patientResponsibilityAmount());
    assertEquals("ACME HEALTH PLAN", payment.payer().lastNameOrOrgName());
    assertEquals("SUNSHINE FAMILY CLINIC 1234567893", payment.payee().lastNameOrOrgName() + " " + payment.payee().identifier());
    assertEquals("DOE, JOHN A", payment.patient().name());
    assertEquals("[PR/1/20.00]", adjustments(payment.adjustments()));
    assertEquals("430.00 2024-02-20", payment.transaction().totalPaymentAmount() + " " + payment.transaction().paymentDate());

    ServiceLine line1 = payment.lines().get(0);
    assertEquals("99213[25] 150.00 110.00 2024-01-10", procedure(line1) + " " + line1.chargeAmount() + " "
        + line1.paidAmount() + " " + line1.serviceDateFrom());
    assertEquals("[CO/45/30.00, CO/253/10.00]", adjustments(line1.adjustments()));
    // The allowed amount of the first line is expected to be 120.00.
    assertEquals(new BigDecimal("120.00"), line1.getAllowedAmount());
    ServiceLine line2 = payment.lines().get(1);
    assertEquals("J1030[RT] 100.00 90.00 [N130]", procedure(line2) + " " + line2.chargeAmount() + " "
        + line2.paidAmount() + " " + codes(line2.remarks()));

    Payment payment2 = payments.get(1);
    assertEquals("PCN1002 300.00 250.00", payment2.patientControlNumber() + " " + payment2.chargeAmount() + " "
        + payment2.paymentAmount());
    ServiceLine line4 = payment2.lines().get(1);
    assertEquals("97110[GP, 59] 100.00 80.00 4", procedure(line4) + " " + line4.chargeAmount() + " "
        + line4.paidAmount() + " " + line4.unitCount());
  }

  /**
   * A payment whose lines carry revenue codes is institutional, though its facility code (CLP08)
   * comes before them.
   */
  @Test
  void paymentWithRevenueCodeLinesIsInstitutional() throws Exception {
    // CLP08 changes from 11 to 13, and the first SVC gets revenue code 0450 in its fourth element.
    String text = SplitModeAndIssuesTest.text("835.edi")
        .replace("*PAYERCLM0001*11*1~", "*PAYERCLM0001*13*1~")
        .replace("SVC*HC:99213:25*150*110**1~", "SVC*HC:99213:25*150*110*0450*1~");
    // The payment is read through ClaimPaymentContainer instead of straight from the parsing
    // results.
    Payment payment = ClaimPaymentContainer.fromParsingResults(SegmentTreeParsingTest.parseText(text), false).payments().get(0);
    assertEquals("OUTPATIENT_HOSPITAL FACILITY_TYPE", payment.placeOfServiceType() + " " + payment.facilityCode().subType());
  }
}
