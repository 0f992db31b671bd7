/*
 * Extends element metadata with a data type, scale, length, array flag and the components'
 * metadata for composites; Lombok makes fluent setters for all fields but subElements, which keeps
 * a plain setter.
 */
package hdi.edi.legacyparser;

import java.util.List;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Element metadata with a data type and, for composites, the components' metadata.
 */
@Setter
@ToString(callSuper = true)
@Accessors(fluent = true)
public class ElementWithChildrenDictionary extends ElementDictionary {
    private EdiDataType ediDataType;
    private int scale;
    private int length;
    private boolean isArray;
    @Setter(AccessLevel.NONE)
    private List<ElementWithChildrenDictionary> subElements;

    public void setSubElements(List<ElementWithChildrenDictionary> subElements) {
        this.subElements = subElements;
    }
}
