package hdi.edi.objmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiEntity;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.ParserBehindLicense;
import hdi.edi.parser.SegmentType;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Parsed segments (behind the license check) mapped by one shared mapper, as each model class maps
 * its segments. Public, as the mapper creates nested objects through public constructors only.
 */
public class EdiObjectMapperTest {

  public static class Target {
    @EdiElt(value = "description", segType = "REF")
    String refDescription;
    @EdiElt(value = "description", segType = "NTE")
    String noteDescription;
    @EdiElt("health_care_code_information")
    @EdiEntity(Code.class)
    List<Code> codes;

    public Target codes(List<Code> codes) {
      this.codes = codes;
      return this;
    }
  }

  public static class Code {
    @EdiElt("industry_code")
    String code;
  }

  @Test
  void segmentTypeRestrictionsAndRepeatedNestedElements() {
    EdiParsingResults results = ParserBehindLicense.parse(new EdiParser(new StringReader(
        "ISA*00*          *00*          *ZZ*SUBMITTERID    *ZZ*RECEIVERID     *240115*1230*^*00501*000000101*0*T*:~"
            + "ST*837*0001*005010X222A1~REF*EA*1*FROM REF~NTE*ADD*FROM NOTE~HI*ABK:I10~HI*ABF:E119~SE*6*0001~")), -1);
    EdiObjectMapper<Target> mapper = new EdiObjectMapper<>();
    Target target = new Target();
    List<EdiSeg> segs = results.findSegsByType(SegmentType.REF, SegmentType.NTE, SegmentType.HI);
    segs.forEach(seg -> mapper.populate(target, seg));

    // the same element name in two segment types goes to the field of each type
    assertEquals("FROM REF FROM NOTE", target.refDescription + " " + target.noteDescription);
    // each HI adds its composite to the list, though the class has a setter of the list's name
    assertEquals(List.of("I10", "E119"), target.codes.stream().map(code -> code.code).toList());

    // a composite with no property to take it, in elements without a segment, is skipped
    Code code = new Code();
    new EdiObjectMapper<>().populateObject(code, null, segs.get(2).eltSet().elts());
    assertNull(code.code);
  }
}
