/*
 * Holds a postal address read from X12 N3 and N4 segments through a shared annotation-driven
 * mapper, and renders it as one-line text for display. The same fields also feed a merge from
 * another address and a set of search words. Instances are mutable and have fluent Lombok
 * accessors.
 */
package hdi.model.orgperson;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static hdi.util.FormattingUtils.concat;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.springframework.data.annotation.Transient;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
@JsonAutoDetect(fieldVisibility = ANY)
public class Address implements EdiEntity {
    /**
     * One mapper instance is shared by every Address, and populateFromSegInitial hands each
     * segment to it; the field itself is excluded from EDI mapping and persistence.
     */
    @EdiElt.Exclude
    @Transient
    public static final EdiObjectMapper<Address> mapper = new EdiObjectMapper<>();

    @Prop(edi = "N301")
    @EdiElt(segType = "N3", pos = 1)
    String line;
    @Prop(edi = "N302")
    String line2;

    @Prop(edi = "N401")
    @EdiElt(segType = "N4", pos = 1)
    String city;
    @Prop(edi = "N402")
    @EdiElt(segType = "N4", pos = 2)
    String stateCode;
    @Prop(edi = "N403")
    String zipCode;
    @Prop(edi = "N404")
    String countryCode;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        // Appends each field with its separator in a fixed order, street lines first and country
        // last.
        String s = "";
        s = concat(s, line, "");
        s = concat(s, line2, " ");
        s = concat(s, city, " ");
        s = concat(s, stateCode, ", ");
        s = concat(s, zipCode, " ");
        s = concat(s, countryCode, ", ");
        return s;
    }

    public String cityStateZipString() {
        String s = "";
        String cityNameToUse = city;
        // Only a non-null city is recased; capitalizeFully lowercases the rest of each word, so
        // "NEW YORK" becomes "New York".
        if (city != null) {
            cityNameToUse = WordUtils.capitalizeFully(city);
        }
        s = concat(s, cityNameToUse, " ");
        s = concat(s, stateCode, ", ");
        s = concat(s, zipFive(), " ");
        s = concat(s, countryCode, ", ");
        return s;
    }

    public String zipFive() {
        // A null zip or one of five characters or fewer comes back unchanged; a nine-digit
        // "123456789" is cut to "12345".
        if (zipCode != null && zipCode.length() > 5) {
            return StringUtils.left(zipCode, 5);
        }
        return zipCode;
    }

    /**
     * Only non-null values in addr overwrite, so a null there keeps the current value; addr itself
     * must not be null.
     */
    public void populate(Address addr) {
        if (addr.line != null)
            line = addr.line;
        if (addr.line2 != null)
            line2 = addr.line2;
        if (addr.city != null)
            city = addr.city;
        if (addr.stateCode != null)
            stateCode = addr.stateCode;
        if (addr.zipCode != null)
            zipCode = addr.zipCode;
        if (addr.countryCode != null)
            countryCode = addr.countryCode;
    }

    public Set<String> prepSearchWords() {
        // line2 is left out of the tokens; zip and state are added again with their prefixes, but
        // only when present.
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(line, city, zipCode, stateCode, countryCode);
        if (zipCode != null)
            SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.ZIP, zipCode);
        if (stateCode != null)
            SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.STATE, stateCode);
        return searchWords;
    }
}
