package hdi.edi.objmapper;

/**
 * A nested object that gets a reference to the object it was mapped into.
 */
public interface ParentHolder {

  void setParent(Object parent);
}
