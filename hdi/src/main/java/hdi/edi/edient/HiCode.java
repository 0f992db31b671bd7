/*
 * Entity for HI segments. Initial population only stores the segment, and codes arrive later
 * through addCodeEntityForSeg, which keeps only medical codes. type and codeTypeDescription both
 * come from the first kept code, so their results depend on the order codes are added.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Accessors(fluent = true)
public class HiCode implements EdiEntity {

  public static final int HOW_MANY_CODES_IN_GRID = 2;
  @JsonIgnore @ToString.Exclude private EdiSeg seg;

  private final List<CodeEntity> codeEntities = new ArrayList<>();

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    this.seg = seg;
  }

  public EdiQualifier type() {
    // Null until a medical code has been kept.
    return codeEntities.isEmpty() ? null : codeEntities.get(0).subType();
  }

  public String codeTypeDescription() {
    // instanceof is false for null, so an empty entity falls through to "Medical Information
    // Codes".
    if (type() instanceof ProcType) return "Medical Procedure Codes";
    if (type() instanceof DiagType) return "Diagnosis Codes";
    // UB code types supply their own description instead of a fixed label.
    if (type() instanceof UbCodeType) return type().desc();
    return "Medical Information Codes";
  }

  @Override
  public void addCodeEntityForSeg(CodeEntity codeEntity) {
    // Codes whose subtype is not a medical code are dropped silently.
    if (codeEntity.subType().isMedicalCode()) {
      codeEntities.add(codeEntity);
    }
  }
}
