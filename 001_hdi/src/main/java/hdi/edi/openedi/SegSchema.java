package hdi.edi.openedi;

/**
 * Segment of an OpenEDI schema.
 */
public class SegSchema {

  /**
   * @param id element id, e.g. the NCPDP field id "D7"
   * @return the element, or null when there is none
   */
  public ElementSchema findElementById(String id) {
    throw new UnsupportedOperationException("TODO #8");
  }
}
