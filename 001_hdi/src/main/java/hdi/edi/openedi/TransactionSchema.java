package hdi.edi.openedi;

/**
 * An OpenEDI transaction schema.
 */
public class TransactionSchema {

  /**
   * @param ref e.g. "#/components/schemas/C235"
   * @return the component, or null when there is none
   */
  public SchemaComponent findSchemaComponentByRef(String ref) {
    throw new UnsupportedOperationException("TODO #8");
  }
}
