/*
 * Builds and queries the ordered elements of one segment or composite element, turning legacy
 * EltValHolders into Elt objects. fromLegacySegment starts the build: each holder becomes either a
 * container Elt wrapping a recursively built child EltSet, or one or more simple Elts. A simple
 * value is read in light of the element added just before it, so holders must be added in segment
 * order. Lookups go by case-insensitive name, zero-based index or one-based position, and
 * getRepeating regroups name-suffixed elements into rows.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.legacyparser.EdiElement;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.ElementDictionary;
import hdi.edi.legacyparser.EltValHolder;
import hdi.edi.qualifier.DateFormatType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true)
public class EltSet {

    /**
     * getRawValue returns the first element whose name matches this constant, ignoring case.
     */
    public static final String RAW_VALUE_NAME = "value";

    /**
     * The getter is suppressed so that elts() can hand out a read-only view, which keeps add the
     * only way to append and so keeps each index in step with its slot.
     */
    @Getter(AccessLevel.NONE)
    private final List<Elt> elts = new ArrayList<>();

    private final EdiSeg parentSeg;

    @Setter
    @Accessors(fluent = true)
    private CodeEntity codeEntity;

    @Setter
    @Accessors(fluent = true)
    private Elt parentElt;

    /**
     * The index is the zero-based slot, so the third element added gets index 2; duplicate names
     * are kept.
     */
    public EltSet add(Elt elt) {
        elts.add(elt);
        elt.index(elts.size() - 1);
        return this;
    }

    /**
     * Returns the first match only; a null name matches an element whose name is null, since
     * StringUtils.equalsIgnoreCase treats two nulls as equal.
     */
    public Elt eltByName(String name) {
        for (Elt elt : elts) {
            if (StringUtils.equalsIgnoreCase(elt.name(), name)) {
                return elt;
            }
        }
        return null;
    }

    /**
     * Zero-based, unlike eltByPosition; returns null for any index at or past the end.
     */
    public Elt eltByIndex(int i) {
        if (i >= elts.size()) {
            return null;
        }
        return elts.get(i);
    }

    /**
     * These position start from 1
     */
    public Elt eltByPosition(int pos) {
        // Linear scan that returns the first element with this position, or null when none has it.
        for (Elt elt : elts) {
            if (elt.position() == pos) {
                return elt;
            }
        }
        return null;
    }

    /**
     * False for an empty set.
     */
    public boolean containsEltsWithId() {
        for (Elt elt : elts) {
            if (elt.ncpdpId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null both when no element has the name and when the element's value is null.
     */
    public Object eltVal(String name) {
        Elt elt = eltByName(name);
        if (elt != null) {
            return elt.val();
        }
        return null;
    }

    private void addAll(Collection<Elt> elts) {
        for (Elt elt : elts) {
            add(elt);
        }
    }

    public List<Elt> elts() {
        return Collections.unmodifiableList(elts);
    }

    /**
     * Kept out of JSON output so that serialization does not add a rawValue property.
     */
    @JsonIgnore
    public String getRawValue() {
        for (Elt elt : elts) {
            if (StringUtils.equalsIgnoreCase(RAW_VALUE_NAME, elt.name())) {
                return elt.valAsStr();
            }
        }
        return null;
    }

    /**
     * Add Elements from legacy {@link EltValHolder}s
     */
    private void populateFromEltHolders(List<EltValHolder> eltHolders) {
        for (EltValHolder eltHolder : eltHolders) {
            addAll(createEltsFromEltHolder(parentSeg, eltHolder));
        }
    }

    /**
     * The fixed-up name is written back into the holder's shared metadata, so later readers of
     * that metadata see the same name as the Elt.
     */
    private List<Elt> createEltsFromEltHolder(EdiSeg seg, EltValHolder valHolder) {
        Object val = valHolder.value();
        String name = valHolder.eltMeta().getJsonName();
        name = NameUtils.fixupLegacyName(seg, name);
        valHolder.eltMeta().jsonName(name);
        List<Elt> elts = new ArrayList<>();
        // A nested EdiElement becomes one container Elt that takes the holder's metadata index as
        // its position and the holder's raw text.
        if (val instanceof EdiElement) { // nested element
            EltSet childEltSet = fromLegacyEdiElement(valHolder, (EdiElement) val);
            // create a container element
            Elt containerElt = Elt.fromEltSet(name, childEltSet);
            containerElt.position(valHolder.eltMeta().getIndex());
            // Set the rawEdiString of a composite elt to the raw value of the elt holder
            containerElt.rawEdiString(valHolder.rawValue());
            elts.add(containerElt);
        } else {
            // simple val
            elts.addAll(transformSimpleValToElts(seg, valHolder));
        }
        return elts;
    }

    private List<Elt> transformSimpleValToElts(EdiSeg seg, EltValHolder valHolder) {
        List<Elt> elts = new ArrayList<>();
        Object val = valHolder.value();
        // Null or blank values produce no Elt, so they take no index and cannot act as the
        // preceding qualifier.
        if ((val == null) || (StringUtils.isBlank(val.toString()))) {
            return elts;
        }
        // check if val is a date period
        Elt lastElt = getLastElt();
        EdiQualifier currentQualifier = null;
        if (lastElt != null  &&  lastElt.dataType() == DataType.QUALIFIER) {
            currentQualifier = lastElt.qualifier();
        }
        // For example, after a DATE_PERIOD qualifier the value "20230101-20230131" splits into two
        // Elts, while a value with no '-' becomes a single Elt.
        if (DateFormatType.DATE_PERIOD.equals(currentQualifier) && StringUtils.contains(val.toString(), '-')) {
            processDatePeriod(elts, valHolder, currentQualifier);
        } else {
            elts.add(Elt.fromEltHolder(this, valHolder, currentQualifier));
        }
        return elts;
    }

    private void processDatePeriod(List<Elt> elts, EltValHolder valHolder, EdiQualifier currentQualifier) {
        String dateStr = valHolder.value().toString();
        String name = valHolder.eltMeta().getJsonName();
        // StringUtils.split drops empty tokens, so "20230101-" gives one token and "A-B-C" gives
        // three, and both reach the exception.
        String[] periodDatesStr = StringUtils.split(dateStr, '-');
        if (periodDatesStr.length == 2) {
            String dateFrom = periodDatesStr[0];
            String dateTo = periodDatesStr[1];
            // from date - name the same
            Elt dateElt = Elt.fromSimpleVal(this, name, dateFrom, currentQualifier);
            // Only the from-date keeps the full raw text and the position; the to-date gets the
            // name with "_to" appended and is flagged as derived.
            dateElt.rawEdiString(dateStr);
            dateElt.position(valHolder.eltMeta().getIndex());
            elts.add(dateElt);
            // to date - name postfixed with _to
            if (StringUtils.isNotBlank(dateTo)) {
                Elt dateToElt = Elt.fromSimpleVal(this, name + "_to", dateTo, currentQualifier);
                elts.add(dateToElt);
                // set the is derived to true
                dateToElt.isDerived(true);
            }
        } else {
            throw new IllegalStateException("Date period without '-' separator: " + valHolder);
        }
    }

    private Elt getLastElt() {
        if (elts.isEmpty()) {
            return null;
        }
        return elts.get(elts.size() - 1);
    }

    private List<Elt> legacyListOfValsToElts(EdiSeg seg, EltValHolder parentValHolder, String baseEltName, List<Object> legacyVals) {
        // List of Simple vals
        List<Elt> elts = new ArrayList<>();
        // The first simple value keeps the base name and later ones get suffixes 2, 3 and so on;
        // EdiElement entries are skipped and do not advance the counter.
        int i = 1;
        for (Object legacyVal : legacyVals) {
            if (!(legacyVal instanceof EdiElement)) {
                String name = baseEltName;
                if (i > 1) {
                    name = NameUtils.nameWithIndex(name, i);
                }
                i++;
                // Create and populate a pseudo eltMeta
                ElementDictionary eltMeta = new ElementDictionary();
                eltMeta.jsonName(name);
                EltValHolder valHolder = new EltValHolder(eltMeta, name, legacyVal);
                // Generate an elt
                elts.addAll(transformSimpleValToElts(seg, valHolder));
            }
        }
        return elts;
    }

    private EltSet fromLegacyEdiElement(EltValHolder valHolder, EdiElement legacyEdiElement) {
        // The child set shares this set's parent segment and is filled by the same holder logic.
        EltSet childEltSet = new EltSet(parentSeg);
        childEltSet.populateFromEltHolders(legacyEdiElement.getEltHolders());
        // increment position of the tree children by 1, so that they start from 1
        for (Elt elt : childEltSet.elts()) {
            // Positions are raised by one so that children count from 1, matching eltByPosition.
            elt.position(elt.position() + 1);
        }
        return childEltSet;
    }

    /**
     * Entry point for a top-level segment; the new set has no parent element.
     */
    public static EltSet fromLegacySegment(EdiSeg parentSeg, EdiSegment legacySegment) {
        EltSet eltSet = new EltSet(parentSeg);
        eltSet.populateFromEltHolders(legacySegment.eltHolders());
        return eltSet;
    }

    public String toString() {
        // Prints each Elt in order, e.g. "{ a, b }", and "{  }" for an empty set.
        return elts.stream().map(Objects::toString).collect(Collectors.joining(", ", "{ ", " }"));
    }

    public List<List<Elt>> getRepeating(Collection<String> repeatingNames) {
        List<List<Elt>> rows = new ArrayList<>();
        // Suffixes are tried as 1, 2, 3 and so on, and the loop ends at the first suffix that
        // matches none of the names, so any suffix after a gap is never read.
        for (int i = 1; ; i++) {
            List<Elt> row = getRowForSuffix(repeatingNames, i);
            if (row.isEmpty()) {
                return rows;
            } else {
                rows.add(row);
            }
        }
    }

    private List<Elt> getRowForSuffix(Collection<String> repeatingNames, int suffixI) {
        List<Elt> row = new ArrayList<>();
        for (String name : repeatingNames) {
            String nameWithSuffix = NameUtils.nameWithIndex(name, suffixI);
            Elt elt = eltByName(nameWithSuffix);
            if (elt != null) {
                // The copy takes the plain name so that every row uses the same keys, and a row
                // holds only the names found for that suffix.
                row.add(new Elt(name, elt)); // create a copy with the non-suffixed name
            }
        }
        return row;
    }


}
