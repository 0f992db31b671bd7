package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.edient.DateTimePeriod;
import hdi.model.enumtype.DateType;

import java.io.StringReader;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/**
 * Segment trees, element names and values, and the issues found on the way, behind the license
 * check.
 */
class SegmentTreeParsingTest {
  private static final String ISA = "ISA*00*          *00*          *ZZ*SUBMITTERID    *ZZ*RECEIVERID     "
      + "*240115*1230*^*00501*000000101*0*T*:~";

  static List<EdiSeg> flat(List<EdiSeg> segs) {
    List<EdiSeg> all = new ArrayList<>();
    for (EdiSeg seg : segs) {
      all.add(seg);
      all.addAll(flat(seg.childSegs()));
    }
    return all;
  }

  static EdiSeg first(List<EdiSeg> segs, String tag) {
    return flat(segs).stream().filter(s -> s.typeAsString().equals(tag)).findFirst().orElseThrow();
  }

  static EdiParsingResults parseText(String edi) {
    return ParserBehindLicense.parse(new EdiParser(new StringReader(edi)), -1);
  }

  @Test
  void enrollmentTreeWithNamedElements() {
    EdiParsingResults results = ClaimPaymentParsingTest.parseSample("834.edi");
    assertEquals(1, results.segs().size());
    EdiSeg st = results.segs().get(0);
    List<EdiSeg> members = st.findChildSegs(SegmentType.INS);
    assertEquals(3, members.size());
    assertEquals(List.of("DOE JOHN", "DOE JANE", "ROE MARY"), members.stream().map(ins -> {
      EdiSeg name = ins.findChildSegs(SegmentType.NM1).get(0);
      assertEquals("2100A member_name", name.loop() + " " + name.name());
      return name.eltSet().eltVal("last_or_organization_name") + " " + name.eltSet().eltVal("first_name");
    }).toList());
    EdiSeg ins = members.get(0);
    assertEquals("2000 member_level_detail Y", ins.loop() + " " + ins.name() + " " + ins.eltSet().eltVal("insured_indicator"));
    EdiSeg coverage = ins.childSegs().stream().filter(s -> s.typeAsString().equals("HD")).findFirst().orElseThrow();
    assertTrue(coverage.isUnknown());
    assertEquals("2300 health_coverage PPO GOLD", coverage.loop() + " " + coverage.name() + " "
        + coverage.eltSet().eltVal("plan_coverage_description"));
    assertEquals(LocalDate.of(2024, 4, 1), coverage.childSegs().get(0).eltSet().eltVal("benefit_begin_date"));
    assertTrue(results.claims().isEmpty());
  }

  @Test
  void parseAllReturnsEverySegmentOfTheFile() throws Exception {
    var file = ParserBehindLicense.sample("837p.edi");
    EdiParsingResults results = ParserBehindLicense.parseAll(new EdiParser(file));
    assertEquals("ISA GS ST GE IEA", results.segs().stream().map(EdiSeg::typeAsString).collect(Collectors.joining(" ")));
    assertEquals(StringUtils.countMatches(Files.readString(file.toPath()), '~'), flat(results.segs()).size());
  }

  /**
   * The parent of a loop's other segments and of its child loops is the loop's first segment.
   */
  @Test
  void loopLeadersAreParents() {
    List<EdiSeg> segs = ClaimPaymentParsingTest.parseSample("837p.edi").segs();
    EdiSeg billingProvider = segs.get(0).findChildSegs(SegmentType.HL).get(0).findChildSegs(SegmentType.NM1).get(0);
    assertEquals("2010AA billing_provider_name Billing Provider Name", billingProvider.loop() + " "
        + billingProvider.name() + " " + billingProvider.friendlyName());
    EdiSeg clm = first(segs, "CLM");
    EdiSeg lx = clm.findChildSegs(SegmentType.LX).get(1);
    EdiSeg lin = lx.findChildSegs(SegmentType.LIN).get(0);
    assertEquals("2300 2400 2410 2410", clm.loop() + " " + lx.loop() + " " + lin.loop() + " " + lin.childSegs().get(0).loop());
    EdiSeg sv1 = lx.findChildSegs(SegmentType.SV1).get(0);
    EdiSeg clmKey = EdiSeg.cloneKeySegInfo(clm);
    assertTrue(clmKey.isParentOf(lx) && !clmKey.isParentOf(sv1) && clmKey.isAncestorOf(lin.childSegs().get(0)));
    assertTrue(EdiSeg.cloneKeySegInfo(sv1).isSameLoopOf(lx) && !sv1.isSameLoopOf(lin)
        && !sv1.isSameLoopOf(clm.findChildSegs(SegmentType.LX).get(0)));
  }

  /**
   * Amounts are decimals, N0 numbers (diagnosis pointers) integers, and codes stay strings even
   * when numeric.
   */
  @Test
  void valuesAreTypedByTheDictionary() {
    List<EdiSeg> segs = ClaimPaymentParsingTest.parseSample("837p.edi").segs();
    EltSet sv1 = first(segs, "SV1").eltSet();
    assertEquals(DataType.BIG_DEC, sv1.eltByName("line_item_charge_amount").dataType());
    Elt pointer = sv1.eltByName("composite_diagnosis_code_pointer").eltSet().eltByName("diagnosis_code_pointer");
    assertEquals(1, pointer.val());
    EltSet location = first(segs, "CLM").eltSet().eltByName("health_care_service_location_information").eltSet();
    assertEquals("11", location.eltVal("facility_type_code"));
    assertEquals("0001", first(segs, "ST").eltSet().eltVal("transaction_set_control_number"));
    // a set handed in as a simple value makes a composite element
    assertFalse(Elt.fromSimpleVal("composite", location).isSimple());
  }

  /**
   * In 004010 ISA11 is the standards id "U", not a repetition separator; in 00501 "^" splits.
   */
  @Test
  void repetitionSeparatorOnlyWhenNotAlphanumeric() {
    String tran = "ST*837*0001*005010X222A1~NM1*85*2*UNITED^CLINIC~SE*3*0001~";
    EdiSeg nm1 = first(parseText(ISA + tran).segs(), "NM1");
    assertEquals(List.of("UNITED", "CLINIC"), nm1.eltSet().eltVal("last_or_organization_name"));
    nm1 = first(parseText(ISA.replace("*^*00501*", "*U*00401*") + tran).segs(), "NM1");
    assertEquals("UNITED^CLINIC", nm1.eltSet().eltVal("last_or_organization_name"));
  }

  /**
   * An ISA of the version 4 layout's length (eight-digit date, nine-digit time) gives its own
   * separators, here the component separator ">".
   */
  @Test
  void versionFourIsaLayoutIsTriedWhenTheVersionFiveOneFails() {
    EdiParsingResults results = parseText("ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECVR1         "
        + "*20230215*130043720*U*00401*000000044*0*P*>~ST*837*0001*005010X222A1~SV1*HC>99213*150~SE*3*0001~");
    assertEquals(List.of(), results.parsingIssues());
    assertEquals("99213", first(results.segs(), "SV1").eltSet().elts().get(0).eltSet().eltVal("procedure_code"));
  }

  /**
   * Six-digit times (HHmmss) and the end of a date range with a generic name reach the entities.
   */
  @Test
  void timesWithSecondsAndDateRangeEnds() {
    EdiParsingResults results = parseText(ISA + "ST*837*0001*005010X222A1~BHT*0019*00*B1*20240115*123045*CH~"
        + "DTP*999*RD8*20240101-20240105~SE*4*0001~");
    assertEquals(LocalTime.of(12, 30, 45), results.curTransaction().creationTime());
    DateTimePeriod period = (DateTimePeriod) first(results.segs(), "DTP").entity();
    assertEquals(LocalDate.of(2024, 1, 1) + ".." + LocalDate.of(2024, 1, 5), period.date() + ".." + period.dateTo());
  }

  @Test
  void careDatesResolveTheirThreeDigitQualifiers() {
    EdiParsingResults results = parseText(ISA + "ST*837*0001*005010X222A1~DTP*090*D8*20240105~DTP*091*D8*20240110~SE*4*0001~");
    assertEquals(List.of(DateType.ASSUMED_CARE, DateType.RELINQUISHED_CARE), flat(results.segs()).stream()
        .filter(seg -> seg.type() == SegmentType.DTP).map(seg -> ((DateTimePeriod) seg.entity()).type()).toList());
  }

  @Test
  void malformedFileGivesIssuesAndStillParses() {
    EdiParsingResults results = ClaimPaymentParsingTest.parseSample("malformed.edi");
    assertEquals(List.of("8 1000B Unknown segment ZZZ ZZZ*1*2",
            "42 2300 Required element CLM02 (total_claim_charge_amount) is missing CLM*PCN1002****11:B:1*Y*A*Y*Y",
            "65 null SE segment count 60 does not match the 63 segments of the transaction set SE*60*0001"),
        results.parsingIssues().stream().map(i -> (i.lineNumber() + 1) + " " + i.loop() + " " + i.message() + " "
            + i.ediString()).toList());
    EdiSeg unknown = first(results.segs(), "ZZZ");
    assertTrue(unknown.isUnknown());
    assertEquals("ZZZ01=1 ZZZ02=2", unknown.eltSet().elts().stream().map(e -> e.name() + "=" + e.val())
        .collect(Collectors.joining(" ")));
    assertEquals(List.of("PCN1001", "PCN1002"), results.claims().stream().map(c -> c.patientControlNumber()).toList());
  }
}
