/*
 * Holds a contact name and its numbers, filling them from an EDI segment in which qualifier and
 * number elements alternate, and yields search words from both. Parsing first runs the shared
 * mapper, then scans the segment's elements in order and pairs each number with the last qualifier
 * seen.
 */
package hdi.model.orgperson;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.util.SearchWordsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Contact information (name, phone # + type, etc) for organization or person
 */
@Getter
@ToString
@Accessors(fluent = true)
@FieldDefaults(level = PRIVATE)
@JsonAutoDetect(fieldVisibility = ANY)
public class ContactInfo implements EdiEntity {
    @EdiElt.Exclude
    @Transient
    public static final EdiObjectMapper<ContactInfo> mapper = new EdiObjectMapper<>();

    String name;
    @Setter
    List<ContactNumber> contactNumbers = new ArrayList<>();

    public ContactInfo() {
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
        ContactType contactType = null;
        // A qualifier must come before its number; for example, "TE" then "5551234" gives a PHONE
        // entry. An unrecognized code makes fromEdi return null, which is replaced by UNKNOWN, as
        // is a number with no earlier qualifier.
        for (Elt elt : seg.eltSet().elts()) {
            if (StringUtils.contains(elt.name(), "_qualifier")) {
                contactType = ContactType.fromEdi(elt.stringVal());
            }
            else if (StringUtils.contains(elt.name(), "communication_number")) {
                if (contactType == null) {
                    contactType = ContactType.UNKNOWN;
                }
                // Numbers are appended, so populating the same instance twice duplicates them.
                contactNumbers.add(new ContactNumber(contactType, elt.stringVal()));
            }
        }
    }

    public Set<String> prepSearchWords() {
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(name);
        for (ContactNumber contactNumber : contactNumbers) {
            // Numbers are added whole, not tokenized like the name.
            searchWords.add(contactNumber.number());
        }
        return searchWords;
    }
}
