/*
 * Contract for entities built from segments, where only populateFromSegInitial is required. The
 * other methods default to no-ops, false, an empty immutable list, empty strings or a null loop,
 * so each entity overrides only what it supports.
 */
package hdi.edi.edient;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.util.List;

// smart objects that manufacture from a segment and report upon it
public interface EdiEntity {

  void populateFromSegInitial(EdiSeg seg, EdiParsingResults results);

  default void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
  }

  /**
   * Returning true tells the factory the segment was absorbed here, so no new entity is created.
   */
  default boolean populateFromSegMaster(EdiSeg seg, EdiParsingResults results) {
    return false;
  }

  default void addCodeEntityForSeg(CodeEntity codeEntity) {
    // for example, see HiCode.
  }

  default void addCodeEntityForTransaction(CodeEntity codeEntity) {
  }

  default List<CodeEntity> codeEntities() {
    return List.of();
  }

  default String summaryString() {
    return "";
  }

  default String summaryString(EdiSeg seg) {
    return "";
  }

  /**
   * Defaults to the entity's own summary.
   */
  default String summaryStringAsParent() {
    return summaryString();
  }

  /**
   * The default discards the loop id and the getter returns null, so an entity must override both
   * to keep it.
   */
  default void loop(String loopId) {
  }

  default String loop() {
    return null;
  }
}
