package hdi.edi.qualifier;

/**
 * The type of a code list (e.g. X12 entity identifier codes), used as a CodeEntity subType. It has
 * no EDI value of its own.
 */
public class X12CodeTypeEnt extends EdiQualifierEnt {

    public X12CodeTypeEnt(String name, String desc) {
        super(name, null, desc);
    }
}
