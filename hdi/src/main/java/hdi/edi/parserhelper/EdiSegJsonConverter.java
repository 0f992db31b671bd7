package hdi.edi.parserhelper;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.NameUtils;

import java.util.List;

/**
 * Converts segment trees to JSON, one object per root segment:
 * {@code {"id": "NM1", "name": ..., "loop": ..., "elements": {name: value, ...}, "children": [...]}}.
 * Element values come from {@link Elt#toJsonNode()}; composites become nested objects. A loop,
 * elements or children that are absent are left out.
 */
public class EdiSegJsonConverter {

    private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

    public ArrayNode convert(List<EdiSeg> segs) {
        ArrayNode segsNode = nodeFactory.arrayNode();
        for (EdiSeg seg : segs) {
            segsNode.add(convertSeg(seg));
        }
        return segsNode;
    }

    private ObjectNode convertSeg(EdiSeg seg) {
        ObjectNode segNode = nodeFactory.objectNode();
        segNode.put("id", seg.typeAsString());
        segNode.put("name", seg.name());
        if (seg.loop() != null) {
            segNode.put("loop", seg.loop());
        }
        if (seg.eltSet() != null && !seg.eltSet().elts().isEmpty()) {
            segNode.set("elements", convertEltSet(seg.eltSet()));
        }
        if (!seg.childSegs().isEmpty()) {
            segNode.set("children", convert(seg.childSegs()));
        }
        return segNode;
    }

    private ObjectNode convertEltSet(EltSet eltSet) {
        ObjectNode eltsNode = nodeFactory.objectNode();
        for (Elt elt : eltSet.elts()) {
            // A name that is already taken keeps both values: "name", "name_2", ...
            String name = elt.name();
            for (int i = 2; eltsNode.has(name); i++) {
                name = NameUtils.nameWithIndex(elt.name(), i);
            }
            eltsNode.set(name, elt.eltSet() != null ? convertEltSet(elt.eltSet()) : elt.toJsonNode());
        }
        return eltsNode;
    }
}
