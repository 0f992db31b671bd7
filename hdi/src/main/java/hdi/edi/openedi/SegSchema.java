package hdi.edi.openedi;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Segment of an OpenEDI schema: its elements in order, with 1-based positions.
 */
@ToString
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class SegSchema implements SchemaComponent {
  private final List<ElementSchema> elements;

  /**
   * @param id element id, e.g. the NCPDP field id "D7"
   * @return the element, or null when there is none
   */
  public ElementSchema findElementById(String id) {
    return elements.stream()
        .filter(elt -> id.equals(elt.elementId()))
        .findFirst()
        .orElse(null);
  }
}
