package hdi.edi.legacyparser;

import lombok.ToString;

/**
 * Element metadata. The index is the 1-based X12 position for segment elements and 0-based for
 * composite components.
 */
@ToString
public class ElementDictionary {
    private String jsonName;
    private int index;

    public String getJsonName() {
        return jsonName;
    }

    public ElementDictionary jsonName(String jsonName) {
        this.jsonName = jsonName;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
