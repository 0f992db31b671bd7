/*
 * Parses the bundled samples and serializes the results, then reads the text back with Jackson to
 * check shape and values. Every test except the direct segment lookup goes through convert, which
 * differs only in three flags: JSON lines or array, pretty or compact, and whether parsing issues
 * are appended. The tests cover pretty and compact arrays of professional, institutional and
 * dental claims, payments as JSON lines, a non-claim transaction written as a segment tree, and
 * warnings from a malformed file.
 */
package hdi.edi.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParserBehindLicense;
import hdi.edi.parser.ParsingIssue;
import hdi.model.ClaimPaymentContainer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The samples parsed behind the license check and handed on as EdiFileConverter does: chunk by
 * chunk through ClaimPaymentContainer into one JsonObjectSerializer (claims, payments, segments,
 * then parsing issues as error objects when requested).
 */
class JsonConversionTest {
  private final ObjectMapper mapper = new ObjectMapper();

  private static String convert(String sample, boolean isJsonLines, boolean isFormatJson, boolean isWithIssues) throws IOException {
    StringWriter out = new StringWriter();
    // Split mode is off and at most 50 issues are kept. The try-with-resources block closes the
    // serializer first and then the parser.
    try (var parser = new EdiParser(ParserBehindLicense.sample(sample)).isSplitMode(false).maxNumberOfIssues(50);
         var serializer = new JsonObjectSerializer(out, isJsonLines, isFormatJson)) {
      // writeStart must come before any serialize call and writeEnd after the last one, because
      // the tests parse the whole text as one array.
      serializer.writeStart();
      EdiParsingResults results;
      // The do-while loop parses and writes at least one chunk, even when the first call already
      // reports done.
      do {
        // Each call returns the next chunk, sized by EdiFileConverter.DEFAULT_CHUNK_SIZE_TRAN, and
        // the loop ends when results.isDone() is true.
        results = ParserBehindLicense.parse(parser, EdiFileConverter.DEFAULT_CHUNK_SIZE_TRAN);
        // false here; the segment test below passes true, and with it the 837P sample comes back
        // as segments instead of claims.
        var container = ClaimPaymentContainer.fromParsingResults(results, false);
        List<Object> objects = new ArrayList<>();
        // The order of objects is claims, payments, segments, then issues, and the malformed test
        // relies on it.
        if (container.claims() != null) objects.addAll(container.claims());
        if (container.payments() != null) objects.addAll(container.payments());
        if (container.segments() != null) container.segments().forEach(objects::add);
        // Issues are only turned into error objects when requested, so the same input gives fewer
        // objects without the flag (2 instead of 5 for malformed.edi).
        if (isWithIssues && container.parsingIssues() != null) {
          container.parsingIssues().stream().map(ParsingIssue::toErrorInfo).forEach(objects::add);
        }
        for (Object obj : objects) serializer.serialize(obj);
        // Flushed after every chunk, so the text reaches the writer chunk by chunk.
        serializer.flush();
      } while (!results.isDone());
      serializer.writeEnd();
    }
    return out.toString();
  }

  @Test
  void professionalClaimsPretty() throws IOException {
    String text = convert("837p.edi", false, true, false);
    // Pretty output uses a two-space indent and " : " between name and value, and the array closes
    // on its own line.
    assertTrue(text.startsWith("[\n  {\n    \"id\" : \"") && text.endsWith("\n  }\n]"), text);

    // one typed object per claim: numbers as numbers, ISO dates, nested objects and arrays
    JsonNode claims = mapper.readTree(text);
    assertEquals(2, claims.size());
    JsonNode claim = claims.get(0);
    assertEquals("CLAIM", claim.get("objectType").asText());
    // intValue reads the node as a number; a charge written as a string would give 0 and fail this
    // check.
    assertEquals(250, claim.get("chargeAmount").intValue());
    assertEquals("2024-01-03", claim.get("disabilityDateFrom").asText());
    // at() takes a JSON Pointer, so "/transaction/creationDateTime" walks into the nested
    // transaction object.
    assertEquals("2024-01-15T12:30:00", claim.at("/transaction/creationDateTime").asText());
    assertEquals("25", claim.at("/serviceLines/0/procedure/modifiers/0/code").asText());
  }

  @Test
  void institutionalAndDentalClaimsCompact() throws IOException {
    String inst = convert("837i.edi", false, false, false);
    // Compact output has no line breaks at all.
    assertFalse(inst.contains("\n"));
    JsonNode claim = mapper.readTree(inst).get(0);
    assertEquals("PCN2001", claim.get("patientControlNumber").asText());
    assertEquals(1500, claim.get("chargeAmount").intValue());
    assertEquals("2024-03-01T08:15:00", claim.get("admissionDateAndHour").asText());
    assertEquals("0SR9019", claim.at("/procs/0/code").asText());
    assertEquals("0360", claim.at("/serviceLines/0/revenueCode/code").asText());
    assertEquals("27130", claim.at("/serviceLines/0/procedure/code").asText());
    // The text is parsed again here only to reach the second claim through the pointer "/1".
    assertEquals("PCN2002", mapper.readTree(inst).at("/1/patientControlNumber").asText());

    JsonNode dental = mapper.readTree(convert("837d.edi", false, false, false));
    assertEquals(2, dental.size());
    assertEquals("PCN3001", dental.at("/0/patientControlNumber").asText());
    assertEquals("D2392", dental.at("/0/serviceLines/1/procedure/code").asText());
    assertEquals("3", dental.at("/0/serviceLines/1/toothInfos/0/code").asText());
    assertEquals(550, dental.at("/1/chargeAmount").intValue());
  }

  @Test
  void paymentsAsJsonLines() throws IOException {
    String text = convert("835.edi", true, false, false);
    List<String> lines = text.lines().toList();
    // Two payments give two lines, each object on its own line, with a newline after the last one.
    assertEquals(2, lines.size());
    assertTrue(text.endsWith("}\n"), text);

    JsonNode payment = mapper.readTree(lines.get(0));
    assertEquals("PAYMENT", payment.get("objectType").asText());
    assertEquals("PCN1001", payment.get("patientControlNumber").asText());
    assertEquals(180, payment.get("paymentAmount").intValue());
    assertEquals("ACME HEALTH PLAN", payment.at("/payer/lastNameOrOrgName").asText());
    assertEquals("1234567893", payment.at("/payee/identifier").asText());
    // The adjustment group is written by its enum constant name, not by the CAS01 code "PR".
    assertEquals("PATIENT_RESPONSIBILITY", payment.at("/adjustments/0/group").asText());
    assertEquals(20, payment.at("/adjustments/0/amount").intValue());
    // The reason code stays a string, so "45" is checked as text.
    assertEquals("45", payment.at("/serviceLines/0/adjustments/0/reasonCode").asText());
    assertEquals(30, payment.at("/serviceLines/0/adjustments/0/amount").intValue());
    assertEquals("N130", payment.at("/serviceLines/1/remarks/0/code").asText());
    assertEquals("2024-02-20", payment.at("/transaction/paymentDate").asText());
    assertEquals(250, mapper.readTree(lines.get(1)).get("paymentAmount").intValue());
  }

  @Test
  void otherTransactionsAsSegmentObjects() throws IOException {
    JsonNode segs = mapper.readTree(convert("834.edi", false, true, false));
    assertEquals(1, segs.size());
    JsonNode st = segs.get(0);
    assertEquals("ST", st.get("id").asText());
    assertEquals("834", st.at("/elements/transaction_set_identifier_code/code").asText());
    JsonNode ins = null;
    // Keeps the first INS among the ST segment's children; any later ones are ignored.
    for (JsonNode child : st.get("children")) {
      if (ins == null && child.get("id").asText().equals("INS")) {
        ins = child;
      }
    }
    // a loop's first segment holds the loop's other segments as children
    assertEquals("2000 Y SUB0001", ins.get("loop").asText() + " " + ins.at("/elements/insured_indicator").asText() + " "
        + ins.at("/children/0/elements/subscriber_number").asText());

    // Composites become nested objects (837P as segments)
    var parser = new EdiParser(ParserBehindLicense.sample("837p.edi"));
    // One transaction per chunk is enough, since only the first CLM is looked up; true asks for
    // segments.
    var segments = ClaimPaymentContainer.fromParsingResults(ParserBehindLicense.parse(parser, 1), true).segments();
    // findParent returns the first object holding a patient_control_number field, which is the
    // claim segment's elements object.
    JsonNode clmElements = segments.findParent("patient_control_number");
    assertEquals("PCN1001", clmElements.get("patient_control_number").asText());
    // The composite is a nested object under its own name, with facility_type_code as one of its
    // parts.
    assertEquals("11", clmElements.at("/health_care_service_location_information/facility_type_code").asText());
  }

  @Test
  void parsingIssuesFollowAsErrorObjectsWhenRequested() throws IOException {
    JsonNode json = mapper.readTree(convert("malformed.edi", false, false, true));
    List<String> types = new ArrayList<>();
    json.forEach(node -> types.add(node.get("objectType").asText()));
    // Issues are serialized after the objects of their chunk, so the three warnings follow the two
    // claims.
    assertEquals(List.of("CLAIM", "CLAIM", "WARNING", "WARNING", "WARNING"), types);
    assertTrue(json.at("/2/message").asText().contains("ZZZ"), json.toString());
    assertEquals("malformed.edi", json.at("/2/fileName").asText());

    // Without the flag, only the two claims remain.
    assertEquals(2, mapper.readTree(convert("malformed.edi", false, false, false)).size());
  }
}
