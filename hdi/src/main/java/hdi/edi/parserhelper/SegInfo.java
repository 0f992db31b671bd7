/*
 * Copies an EdiSeg's type, friendly name and loop at construction and exposes them through fluent,
 * chainable accessors, so two instances from different loops compare equal when type and name
 * match.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Data
// loopId does not take part in equality
@EqualsAndHashCode(exclude = "loopId")
@Accessors(fluent = true, chain = true)
public class SegInfo {
    String segType, name, loopId;

    public SegInfo(EdiSeg ediSeg) {
        name = ediSeg.friendlyName();
        segType = ediSeg.typeAsString();
        loopId = ediSeg.loop();
    }
}
