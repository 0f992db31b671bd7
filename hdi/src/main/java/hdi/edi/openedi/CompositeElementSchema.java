/*
 * Holds a composite's component schemas and turns them, in their order, into legacy element
 * dictionaries; only code in this package can create one.
 */
package hdi.edi.openedi;

import hdi.edi.legacyparser.ElementWithChildrenDictionary;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Composite element of an OpenEDI schema: its components in order, with 0-based positions.
 */
@ToString
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Accessors(fluent = true)
public class CompositeElementSchema implements SchemaComponent {
  /**
   * Defaults to false and only a setter is generated for it.
   */
  @Setter
  private boolean isArray;
  private final List<ElementSchema> elements;

  /**
   * Returns an unmodifiable list from Stream.toList, one dictionary per component.
   */
  public List<ElementWithChildrenDictionary> eltsToLegacyElementDictionaries() {
    return elements.stream()
        .map(ElementSchema::toLegacyElementDictionary)
        .toList();
  }
}
