package hdi.edi.qualifier;

import hdi.edi.parser.EdiSeg;

/**
 * Turns the string value of a qualifier element into its qualifier enum. Each Elt creates its own
 * instance, so the rules must be kept static and construction must stay cheap.
 */
public class QualifierResolver {

    /**
     * @return the qualifier for the element's value, or null when the element is not a qualifier
     */
    public EdiQualifier resolveEnums(EdiSeg seg, String eltName, Object val) {
        throw new UnsupportedOperationException("TODO #3");
    }
}
