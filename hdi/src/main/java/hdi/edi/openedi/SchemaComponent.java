package hdi.edi.openedi;

/**
 * A component of an OpenEDI schema that element refs point to.
 */
public interface SchemaComponent {
}
