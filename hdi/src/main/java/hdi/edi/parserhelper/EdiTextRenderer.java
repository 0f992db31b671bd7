package hdi.edi.parserhelper;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders elements and segments as text. With friendly names, "patient_control_number" shows as
 * "Patient Control Number". With the loop hierarchy, child segments are indented under their
 * parent segment; without it, all segments are listed flat in file order.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class EdiTextRenderer {
    private static final String INDENT = "  ";

    private boolean useFriendlyNames;
    private boolean buildLoopHierarchy;

    /**
     * "name: value"; a composite renders its components as "name: { name1: value1, name2: value2 }".
     * Dates are written in ISO form.
     */
    public String renderEltAsString(Elt elt) {
        return eltName(elt) + ": " + renderVal(elt);
    }

    /**
     * One line per segment ("CLM claim_information [loop 2300]") followed by one line per element,
     * indented below it.
     */
    public String renderSegsAsString(List<EdiSeg> segs) {
        StringBuilder buf = new StringBuilder();
        for (EdiSeg seg : segs) {
            renderSeg(buf, seg, 0);
        }
        return buf.toString();
    }

    private void renderSeg(StringBuilder buf, EdiSeg seg, int level) {
        String indent = StringUtils.repeat(INDENT, level);
        buf.append(indent).append(seg.typeAsString());
        String name = useFriendlyNames ? seg.friendlyName() : seg.name();
        if (StringUtils.isNotBlank(name)) {
            buf.append(' ').append(name);
        }
        if (StringUtils.isNotBlank(seg.loop())) {
            buf.append(" [loop ").append(seg.loop()).append(']');
        }
        buf.append(System.lineSeparator());
        if (seg.eltSet() != null) {
            for (Elt elt : seg.eltSet().elts()) {
                buf.append(indent).append(INDENT).append(renderEltAsString(elt)).append(System.lineSeparator());
            }
        }
        for (EdiSeg childSeg : seg.childSegs()) {
            renderSeg(buf, childSeg, buildLoopHierarchy ? level + 1 : level);
        }
    }

    private String eltName(Elt elt) {
        return useFriendlyNames ? elt.friendlyName() : elt.name();
    }

    private String renderVal(Elt elt) {
        if (elt.dataType() == DataType.ELT_SET && elt.eltSet() != null) {
            return elt.eltSet().elts().stream().map(this::renderEltAsString)
                    .collect(Collectors.joining(", ", "{ ", " }"));
        }
        if (elt.dataType() == DataType.DATE && elt.dateVal() != null) {
            return elt.dateVal().toString();
        }
        if (elt.dataType() == DataType.DATE_TIME && elt.dateTimeVal() != null) {
            return elt.dateTimeVal().toString();
        }
        return elt.valAsStr();
    }
}
