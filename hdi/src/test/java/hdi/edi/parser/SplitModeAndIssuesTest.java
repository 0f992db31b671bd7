package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.model.ClaimOrPayment;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

/**
 * Split mode (one claim or payment per chunk), parsing issues and their limit, strict and fragment
 * modes, behind the license check. Split mode ends only when the root becomes null, hence the
 * timeout.
 */
@Timeout(60)
class SplitModeAndIssuesTest {
  private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();
  private static final String ENVELOPE = "ISA*00*          *00*          *ZZ*SUBMITTERID    *ZZ*RECEIVERID     "
      + "*240115*1230*^*00501*000000101*0*T*:~\nGS*HC*SUBMITTERID*RECEIVERID*20240115*1230*101*X*005010X222A1~\n";

  static List<? extends ClaimOrPayment> claimsOrPayments(EdiParsingResults results) {
    return results.claims().isEmpty() ? results.payments() : results.claims();
  }

  /**
   * parse837/parse835 with batch size 1 (after the license check) until done
   */
  static List<ClaimOrPayment> oneByOne(EdiParser parser) {
    List<ClaimOrPayment> all = new ArrayList<>();
    EdiParsingResults results;
    while (!(results = ParserBehindLicense.parse(parser.isSplitMode(true), 1)).isDone()) {
      assertEquals(1, claimsOrPayments(results).size());
      all.addAll(claimsOrPayments(results));
    }
    assertEquals(0, results.claimAndPaymentCount());
    return all;
  }

  static String text(String sample) throws Exception {
    return Files.readString(ParserBehindLicense.sample(sample).toPath());
  }

  static JsonNode withoutIds(Object value) {
    JsonNode node = MAPPER.valueToTree(value);
    node.findParents("id").forEach(parent -> ((ObjectNode) parent).remove("id"));
    return node;
  }

  static List<String> issues(List<ParsingIssue> issues) {
    return issues.stream().map(i -> (i.lineNumber() + 1) + " " + i.message() + ": " + i.ediString()).toList();
  }

  @ParameterizedTest
  @ValueSource(strings = {"837p.edi", "835.edi"})
  void splitModeGivesOneClaimOrPaymentPerChunkAsTransactionMode(String sample) {
    List<? extends ClaimOrPayment> expected = claimsOrPayments(ClaimPaymentParsingTest.parseSample(sample));
    List<ClaimOrPayment> chunks = oneByOne(new EdiParser(ParserBehindLicense.sample(sample)).maxNumberOfIssues(50));
    assertEquals(List.of("PCN1001", "PCN1002"), chunks.stream().map(ClaimOrPayment::patientControlNumber).toList());
    assertEquals(withoutIds(expected), withoutIds(chunks));
    // one transaction for both chunks
    assertSame(chunks.get(0).transaction(), chunks.get(1).transaction());
    assertEquals(chunks.get(1).transaction().id(), chunks.get(1).transactionId());
  }

  @Test
  void nextTransactionGetsANewRoot() throws Exception {
    String tran = text("837p.edi").replaceAll("(?s)^.*?(ST\\*.*SE\\*[^~]*~).*$", "$1\n");
    String edi = ENVELOPE + tran + tran.replace("*0001", "*0002") + "GE*2*101~\nIEA*1*000000101~\n";
    List<ClaimOrPayment> claims = oneByOne(new EdiParser(new StringReader(edi)).maxNumberOfIssues(0));
    assertEquals(4, claims.size());
    assertSame(claims.get(0).transaction(), claims.get(1).transaction());
    assertNotSame(claims.get(1).transaction(), claims.get(2).transaction());
    assertEquals("0001 0002", claims.get(0).transaction().controlNumber() + " " + claims.get(3).transaction().controlNumber());
    // the enclosing GS06 reaches each transaction
    assertEquals("101 101", claims.get(0).transaction().groupControlNumber() + " " + claims.get(3).transaction().groupControlNumber());
  }

  /**
   * A subscriber without its name (NM1*IL) is carried over to the next chunk like any other.
   */
  @Test
  void subscriberWithoutNameIsCarriedOver() throws Exception {
    String edi = text("837p.edi").replace("NM1*IL*1*DOE*JOHN*A***MI*MEM123456~", "");
    List<ClaimOrPayment> claims = oneByOne(new EdiParser(new StringReader(edi)).maxNumberOfIssues(-1));
    assertEquals(2, claims.size());
    assertTrue(claims.get(1).subscriber().isSubscriber());
    assertSame(claims.get(0).subscriber(), claims.get(1).subscriber());
  }

  /**
   * The limit counts the issues of the whole file; the error carries those not handed over yet.
   */
  @Test
  void tooManyIssuesInTheFileRaiseAnError() {
    EdiParser parser = new EdiParser(ParserBehindLicense.sample("malformed.edi")).maxNumberOfIssues(2);
    EdiParsingResults first = ParserBehindLicense.parse(parser.isSplitMode(true), 1);
    assertEquals(List.of("8 Unknown segment ZZZ: ZZZ*1*2"), issues(first.parsingIssues()));
    assertEquals("malformed.edi Seg. number:8 Line:8 Loop:1000B: Unknown segment ZZZ. EDI string: ZZZ*1*2",
        first.parsingIssues().get(0).toFormattedString());
    EdiParserException e = assertThrows(EdiParserException.class, () -> ParserBehindLicense.parse(parser, 1));
    assertTrue(e.hasIssues());
    assertEquals(List.of("42 Required element CLM02 (total_claim_charge_amount) is missing: CLM*PCN1002****11:B:1*Y*A*Y*Y",
        "65 SE segment count 60 does not match the 63 segments of the transaction set: SE*60*0001"), issues(e.issues()));
  }

  /**
   * Without a limit every issue is kept and the whole file parsed.
   */
  @Test
  void noLimitKeepsEveryIssue() {
    StringBuilder edi = new StringBuilder(ENVELOPE + "ST*837*0001*005010X222A1~\n");
    for (int i = 0; i < 60; i++) {
      edi.append("ZZZ*").append(i).append("~\n");
    }
    edi.append("SE*62*0001~\nGE*1*101~\nIEA*1*000000101~\n");
    EdiParser parser = new EdiParser(new StringReader(edi.toString())).maxNumberOfIssues(-1);
    EdiParsingResults results = ParserBehindLicense.parse(parser, -1);
    assertTrue(results.isDone());
    assertEquals(60, results.parsingIssues().size());
    assertEquals("63 Unknown segment ZZZ: ZZZ*59", issues(results.parsingIssues()).get(59));
  }

  @Test
  void issuesAreLoggedUnlessSuppressed() {
    Logger logger = (Logger) LoggerFactory.getLogger("SplitModeAndIssuesTest");
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    logger.addAppender(appender);
    org.slf4j.Logger saved = LegacyEdiParser.parsingIssuesLogger;
    LegacyEdiParser.parsingIssuesLogger = logger;
    try {
      ClaimPaymentParsingTest.parseSample("malformed.edi");
      assertEquals(3, appender.list.size());
      assertTrue(appender.list.get(0).getFormattedMessage().startsWith("malformed.edi Seg. number:8 Line:8 "));
      ParserBehindLicense.parse(new EdiParser(ParserBehindLicense.sample("malformed.edi")).isSuppressIssueLogging(true), -1);
      assertEquals(3, appender.list.size());
    } finally {
      LegacyEdiParser.parsingIssuesLogger = saved;
    }
  }

  @Test
  void strictModeThrowsOnStructuralErrors() {
    assertEquals(2, ParserBehindLicense.parse(new EdiParser(ParserBehindLicense.sample("837p.edi")).isStrictMode(true), -1)
        .claims().size());
    EdiParser parser = new EdiParser(ParserBehindLicense.sample("malformed.edi")).isStrictMode(true);
    InvalidEdiException e = assertThrows(InvalidEdiException.class, () -> ParserBehindLicense.parse(parser, -1));
    assertEquals("malformed.edi Seg. number:8 Line:8 Loop:1000B: Unknown segment ZZZ. EDI string: ZZZ*1*2", e.getMessage());
    assertEquals(List.of("8 Unknown segment ZZZ: ZZZ*1*2"), issues(e.issues()));
    assertEquals(ParsingIssueSeverity.ERROR, e.issues().get(0).severity());
    assertEquals("ZZZ*1*2 7", e.invalidLines().get(0).line() + " " + e.invalidLines().get(0).lineNumber());
  }

  /**
   * A bare run of segments: roots without issues in fragment mode, outside of an envelope
   * otherwise (the first line keeps its number).
   */
  @Test
  void fragmentModeParsesSegmentsWithoutEnvelope() {
    String edi = "NM1*85*2*SUNSHINE FAMILY CLINIC*****XX*1234567893~\nN4*SPRINGFIELD*IL*627010001~";
    EdiParsingResults results = ParserBehindLicense.parseAll(new EdiParser(new StringReader(edi)).isFragmentMode(true));
    assertEquals(List.of(), results.parsingIssues());
    assertEquals("NM1 N4", results.segs().get(0).typeAsString() + " " + results.segs().get(1).typeAsString());
    assertEquals("SUNSHINE FAMILY CLINIC", results.segs().get(0).eltSet().eltVal("last_or_organization_name"));

    results = ParserBehindLicense.parseAll(new EdiParser(new StringReader(edi)));
    assertEquals(List.of("Seg. number:0 Line:1: No ISA segment found, default separators are used",
            "Seg. number:1 Line:1: Segment NM1 is outside of a transaction set (ST..SE). EDI string: "
                + "NM1*85*2*SUNSHINE FAMILY CLINIC*****XX*1234567893",
            "Seg. number:2 Line:2: Segment N4 is outside of a transaction set (ST..SE). EDI string: N4*SPRINGFIELD*IL*627010001"),
        results.parsingIssues().stream().map(ParsingIssue::toFormattedStringNoFile).toList());
  }
}
