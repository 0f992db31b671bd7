package hdi.edi.parserhelper;

import com.fasterxml.jackson.databind.node.ArrayNode;

import hdi.edi.parser.EdiSeg;

import java.util.List;

/**
 * Converts segment trees to JSON.
 */
public class EdiSegJsonConverter {

    public ArrayNode convert(List<EdiSeg> segs) {
        throw new UnsupportedOperationException("TODO #5");
    }
}
