/*
 * Holds one reference segment. The shared mapper fills the entity from a parsed segment and sends
 * the element at position 1 through setType. setType always fills the qualifier code, and fills
 * the type only when the element already holds a ReferenceType value. When only a raw code was
 * stored, typeFromCode can be called afterwards to resolve the type from that code.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.ReferenceType;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Accessors(fluent = true)
@ToString
@Getter
public class Reference implements EdiEntity {
  private static final EdiObjectMapper<Reference> mapper = new EdiObjectMapper<>();

  @EdiElt.Exclude // Conflicts with type, which maps to edi position 1.
  @Prop(edi = "REF01", desc = "Code qualifying the reference identification")
  private String qualifierCode;

  @EdiElt.Exclude // The originating EDI code position (REF01) gives the type; it is set by #setType.
  @Prop(edi = "REF01", desc = "Type of reference; qualifier code as a string constant (enum)")
  private ReferenceType type;

  @EdiElt(pos = 2)
  @EdiElt.Exclude
  @Prop(edi = "REF02", desc = "Reference identification")
  private String identification;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
    mapper.populate(this, seg);
  }

  @EdiElt(pos = 1)
  public void setType(Elt referenceIdentType) {
    // An element that is not already a ReferenceType leaves type unchanged, null on a fresh
    // object, and keeps only its text form in qualifierCode.
    if (referenceIdentType.val() instanceof ReferenceType referenceType) {
      this.type = referenceType;
      this.qualifierCode = referenceType.ediValue();
    }
    else {
      this.qualifierCode = referenceIdentType.valAsStr();
    }
  }

  public void typeFromCode() {
    this.type = ReferenceType.fromEdi(qualifierCode);
  }

  @Override
  public String summaryString() {
    return identification;
  }
}
