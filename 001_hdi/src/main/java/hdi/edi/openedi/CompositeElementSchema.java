package hdi.edi.openedi;

import hdi.edi.legacyparser.ElementWithChildrenDictionary;

import java.util.List;

import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Composite element of an OpenEDI schema.
 */
@ToString
@Accessors(fluent = true)
public class CompositeElementSchema implements SchemaComponent {
  @Setter
  private boolean isArray;

  public List<ElementWithChildrenDictionary> eltsToLegacyElementDictionaries() {
    throw new UnsupportedOperationException("TODO #8");
  }
}
