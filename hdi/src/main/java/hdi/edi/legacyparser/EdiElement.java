package hdi.edi.legacyparser;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite element value: its components.
 */
public class EdiElement {
    private final List<EltValHolder> eltHolders = new ArrayList<>();

    public List<EltValHolder> getEltHolders() {
        return eltHolders;
    }
}
