/*
 * Entity built from an AMT segment. populateFromSegInitial hands the segment to the shared mapper,
 * and the @EdiElt positions mark the qualifier setter for element 1 and the amount field for
 * element 2. qualifierCode and type are excluded from direct mapping, so they change only together
 * through the setter.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.AmountType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
@Getter
@Accessors(fluent = true)
public class Amount implements EdiEntity {

  /**
   * A single static mapper is shared by every Amount.
   */
  private static final EdiObjectMapper<Amount> mapper = new EdiObjectMapper<>();

  @EdiElt.Exclude
  @Prop(edi = "AMT01", desc = "Code specifying the type of amount (amount qualifier code)")
  private String qualifierCode;

  @EdiElt.Exclude
  @Prop(edi = "AMT01", desc = "Type of amount; qualifier code translated to a mnemonic string constant (enum)")
  private AmountType type;

  @EdiElt(pos = 2)
  @Prop(edi = "AMT02")
  private BigDecimal amount;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
  }

  @EdiElt(pos = 1)
  public void qualifierCode(String code) {
    qualifierCode = code;
    // Stores the raw code and its translated enum together, so the two always match.
    type = AmountType.fromEdi(code);
  }

  @Override
  public String summaryString() {
    var s = "";
    if (amount != null) {
      // Rounds to cents with HALF_EVEN, so 12.345 becomes "12.34" and 12.355 becomes "12.36". The
      // result stays empty when no amount was parsed.
      s = amount.setScale(2, RoundingMode.HALF_EVEN).toString();
    }
    return s;
  }

  /**
   * Returns the amount of the first entry whose type matches, or null when the list is null or
   * nothing matches.
   */
  public static BigDecimal findAmountByType(List<Amount> amounts, AmountType type) {
    if (amounts != null) {
      for (var amount : amounts) {
        if (amount.type() == type) {
          return amount.amount;
        }
      }
    }
    return null;
  }
}
