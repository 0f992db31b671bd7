/*
 * Entity built from a QTY segment. The shared mapper populates it, the element-1 setter stores the
 * qualifier with its translated QuantityType, and the element-2 setter normalizes the number
 * before storing it. qualifierCode and type change only together through their setter.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.QuantityType;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
@Getter
@Accessors(fluent = true)
public class Quantity implements EdiEntity {

  /**
   * A single static mapper is shared by every Quantity.
   */
  private static final EdiObjectMapper<Quantity> mapper = new EdiObjectMapper<>();

  @EdiElt.Exclude
  @Prop(edi = "QTY01", desc = "Code specifying the type of quantity (quantity qualifier code)")
  private String qualifierCode;

  @EdiElt.Exclude
  @Prop(edi = "QTY01", desc = "Type of quantity; qualifier code translated to a mnemonic string constant (enum)")
  private QuantityType type;

  @Prop(edi = "QTY02")
  private BigDecimal quantity;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
  }

  @EdiElt(pos = 1)
  @EdiElt.Exclude
  public void setQualifierCode(String qualifierCode) {
    this.qualifierCode = qualifierCode;
    // Keeps the raw code and its enum in step.
    type = QuantityType.fromEdi(qualifierCode);
  }

  @EdiElt(pos = 2)
  public void setQuantity(BigDecimal quantity) {
    // The parsed value passes through NumbersUtils.removeTrailingZerosUpToDecimal, so quantity
    // holds that normalized form rather than the raw number.
    this.quantity = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
  }
}
