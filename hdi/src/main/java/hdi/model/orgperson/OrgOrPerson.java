/*
 * Models an organization or person taken from an EDI name segment (NM1 or N1) together with its
 * identifiers, address, contacts and taxonomy. populateFromSegInitial fills the entity from the
 * name segment itself using the shared mapper and keeps a trimmed copy of that segment.
 * populateFromSeg reads that stored copy, so it must run after populateFromSegInitial, and it
 * takes only related child segments. prepForPersistence then derives the denormalized label fields
 * and the search-word set from whatever has been filled in.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Reference;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.SegmentType;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ReferenceType;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Lombok generates fluent accessors, so getters read as name() and setters as name(value) and
 * return this. Equality and hash code use only entityRole, identifier and lastNameOrOrgName, so
 * two parties with the same role, id and name compare equal even when their addresses or contacts
 * differ.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Accessors(fluent = true, chain = true)
@NoArgsConstructor
public class OrgOrPerson implements EdiEntity {

    /**
     * One static mapper instance serves every OrgOrPerson and is used by both populate methods to
     * copy tagged elements into the annotated fields.
     */
    public static EdiObjectMapper<OrgOrPerson> mapper = new EdiObjectMapper<>();

    /**
     * The copy is shallow: the contacts and additionalIds lists and the address object are shared
     * with the source. seg is not copied and stays null, searchWords starts empty, so
     * summaryStringAsParent and populateFromSeg cannot run on the copy until a segment is set.
     */
    public OrgOrPerson(OrgOrPerson anotherOrgOrPerson) {
        this.entityRole = anotherOrgOrPerson.entityRole;
        this.entityType = anotherOrgOrPerson.entityType;
        this.identificationType = anotherOrgOrPerson.identificationType;
        this.identifier = anotherOrgOrPerson.identifier;
        this.taxId = anotherOrgOrPerson.taxId;
        this.lastNameOrOrgName = anotherOrgOrPerson.lastNameOrOrgName;
        this.firstName = anotherOrgOrPerson.firstName;
        this.middleName = anotherOrgOrPerson.middleName;
        this.birthDate = anotherOrgOrPerson.birthDate;
        this.gender = anotherOrgOrPerson.gender;
        this.address = anotherOrgOrPerson.address;
        this.taxonomyCode = anotherOrgOrPerson.taxonomyCode;
        this.providerTaxonomy = anotherOrgOrPerson.providerTaxonomy;
        this.contacts = anotherOrgOrPerson.contacts;
        this.additionalIds = anotherOrgOrPerson.additionalIds;
        this.idName = anotherOrgOrPerson.idName;
        this.idNameRole = anotherOrgOrPerson.idNameRole;
        this.lineCount = anotherOrgOrPerson.lineCount;
        this.loop = anotherOrgOrPerson.loop;
    }

    @Prop(edi = {"NM102", "N101"}, codeLookupQuery = "type=X12_ENTITY_IDENTIFIER_CODE")
    @EdiElt("entity_identifier_code")
    @EqualsAndHashCode.Include
    private EntityRole entityRole;
    @EdiElt("entity_type_qualifier")
    private EntityType entityType;

    @Prop(edi = {"NM108", "N103"},
          desc = "Identifier type, usually NPI for providers. " + "This is a qualifier code translated to a string constant (enum)")
    @EdiElt("identification_code_qualifier")
    private IdentificationType identificationType;
    @EdiElt(
        {
            "identification_code", "identifier", "id_code", "Payer_Identifier", "corrected_priority_payer_id",
            "cob_carrier_identifier", "corrected_insurer_identifier"
        }) @Prop(edi = {"NM109", "N104"})
    @EqualsAndHashCode.Include
    private String identifier;
    /**
     * Filled by populateFromSeg from REF references of type TAX_ID, EIN or SSN instead of being
     * added to additionalIds.
     */
    @EdiElt("entity_identifier_code")
    @EdiElt.Exclude
    private String taxId;

    @EdiElt(
        {
            "last_or_organizational_name", "last_or_organization_name", "last_name", "pay_to_address_name",
            "receiver_name", "payer_name", "payee_name", "subscriber_name", "laboratory_or_facility_name",
            "cob_carrier_name", "corrected_priority_payer_name"
        }) @Prop(edi = {"NM103", "N102"})
    @EqualsAndHashCode.Include
    private String lastNameOrOrgName;
    @Prop(edi = "NM104")
    private String firstName;
    @EdiElt({"middle_name", "middle_name_or_initial"}) @Prop(edi = "NM105")
    private String middleName;
    private LocalDate birthDate;
    @EdiElt("gender_code")
    private GenderType gender;
    @Prop(objType = ObjType.ADDRESS)
    private Address address;
    @JsonIgnore
    private String taxonomyCode;
    @EdiElt.Exclude
    @ToString.Exclude
    private CodeEntity providerTaxonomy;

    private List<ContactInfo> contacts;

    @Prop(desc = "Other identifications", edi = "REF", objType = ObjType.REF)
    private List<Reference> additionalIds;

    // denormalized fields
    @JsonIgnore
    @ToString.Exclude
    private String idName;
    @JsonIgnore
    @ToString.Exclude
    private String idNameRole;

    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    private Set<String> searchWords = new HashSet<>();

    @EdiElt.Exclude
    @JsonIgnore
    private int lineCount = 0;

    @Transient
    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    private EdiSeg seg;
    @Transient
    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    private String loop;

    /**
     * Falls back to the first additional reference when no primary identifier was parsed. For
     * example, with identifier null and additionalIds [REF 12345], the result is "12345". Code
     * that reads the field directly does not get this fallback.
     */
    public String identifier() {
        if (identifier == null && additionalIds != null && !additionalIds.isEmpty()) {
            return additionalIds.get(0).identification();
        }
        return identifier;
    }

    /**
     * Uses "ID" when no identification type is set; unlike friendlyIdType, it returns whatever
     * shortDesc gives, even null.
     */
    public String idLabel() {
        String idLabel = "ID";
        if (identificationType != null) idLabel = identificationType().shortDesc();
        return idLabel;
    }

    public static final String BILLING_PROV_LOOP = "2000A";

    /**
     * Uses identifier(), so an entity with only additional ids still shows an id before the " - "
     * name separator.
     */
    @JsonIgnore
    public String getIdAndName() {
        String nm = "";
        nm = FormattingUtils.concat(nm, this.identifier(), "");
        nm = FormattingUtils.concat(nm, this.lastNameOrOrgName, " - ");
        return nm;
    }

    /**
     * Reads the raw identifier field, not identifier(), and calls entityRole.shortDesc(), so
     * entityRole must be set or this throws NullPointerException.
     */
    private String prepIdAndNameAndRole() {
        String nm = "";
        nm = FormattingUtils.concat(nm, this.identifier, "");
        nm = FormattingUtils.concat(nm, this.lastNameOrOrgName, " - ");
        nm = FormattingUtils.concat(nm, this.entityRole.shortDesc(), " (", ")");
        return nm;
    }

    /**
     * Same layout as prepIdAndNameAndRole, but it shows the long role description in parentheses.
     */
    @JsonIgnore
    public String getIdAndNameAndRoleDesc() {
        String nm = "";
        nm = FormattingUtils.concat(nm, this.identifier, "");

        nm = FormattingUtils.concat(nm, this.lastNameOrOrgName, " - ");
        nm = FormattingUtils.concat(nm, this.entityRole.desc(), " (", ")");
        return nm;
    }

    public String fullName() {
        String nm = "";
        nm = FormattingUtils.concat(nm, this.lastNameOrOrgName, "");
        nm = FormattingUtils.concat(nm, this.firstName, ", ");
        nm = FormattingUtils.concat(nm, this.middleName, " ");
        return nm;
    }

    /**
     * Needs seg, so it works only after populateFromSegInitial. The friendly segment name, minus a
     * trailing "Name", becomes a prefix: a friendly name "PayerName" gives "Payer: " followed by
     * the summary.
     */
    @Override
    public String summaryStringAsParent() {
        String s = summaryString();
        String pref = seg.friendlyName();
        pref = StringUtils.removeEnd(pref, "Name");
        if (StringUtils.isNotBlank(pref)) s = pref + ": " + s;
        return s;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        mapper.populate(this, seg);

        // An N1 segment carries no entity type qualifier, so such parties are always treated as
        // businesses.
        if (seg.isInType(SegmentType.N1)) {
            this.entityType = EntityType.BUSINESS;
        }

        // prepopulate last name from the generic "name" element, if the segment has one
        Elt nameElt = seg.eltSet().eltByName("name");
        // A generic "name" element, when present, overwrites any last name the mapper set.
        if (nameElt != null) this.lastNameOrOrgName = nameElt.valAsStr();

        // billing provider: take the taxonomy from the parent's PRV segments that precede this segment
        if (entityRole == EntityRole.BILLING_PROVIDER) {
            // Only PRV siblings that come before this name segment in the transaction are used.
            // Each one is passed to setProviderTaxonomy, so a later match overwrites an earlier
            // one.
            EdiSeg parent = seg.parentSeg();
            if (parent != null) {
                List<EdiSeg> prvSegs = parent.findChildSegs(SegmentType.PRV);
                for (EdiSeg prvSeg : prvSegs) {
                    if (seg.indexWithinTran() > prvSeg.indexWithinTran()) {
                        prvSeg.codeEntityConsumer(this::setProviderTaxonomy);
                    }
                }
            }
        }
        // Only key segment information is kept. populateFromSeg relies on it for loop comparison
        // and parent checks.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // A segment is accepted only if it is a DMG, PRV, REF or PER child of this name segment in
        // the same loop, and that loop's id must not end in "00". For example, loop "2010AA"
        // qualifies but a header loop such as "2300" does not.
        if (seg.isInType(SegmentType.DMG, SegmentType.PRV, SegmentType.REF, SegmentType.PER)
            && StringUtils.equals(seg.loop(), this.seg.loop())
            && !StringUtils.endsWith(seg.loop(), "00") && this.seg.isParentOf(seg)) {
            // Contact entities are collected into a list created on first use.
            if (seg.entity() instanceof ContactInfo) {
                ContactInfo contactInfo = (ContactInfo) seg.entity();
                if (this.contacts == null) this.contacts = new ArrayList<>();
                this.contacts.add(contactInfo);
            } else if (seg.entity() instanceof Reference && StringUtils.endsWithAny(
                seg.name(),
                "additional_identification",
                "additional_payer_identification",
                "additional_identification",
                "tax_identification",
                "upin_license_information",
                "secondary_identification",
                "secondary_identifier")) {
                Reference reference = (Reference) seg.entity();
                // Tax-type references replace taxId, so the last one seen wins. Other references
                // are appended to additionalIds in arrival order.
                if (reference.type() == ReferenceType.TAX_ID || reference.type() == ReferenceType.EIN
                    || reference.type() == ReferenceType.SSN) {
                    this.taxId = reference.identification();
                } else {
                    if (this.additionalIds == null) this.additionalIds = new ArrayList<>();
                    this.additionalIds.add(reference);
                }
            } else {
                // use the ediObjectMapper to map to our fields
                mapper.populate(this, seg);
                // Only rendering, attending and assistant-surgeon roles take taxonomy from their
                // own PRV child; billing providers got it from preceding PRV siblings in
                // populateFromSegInitial.
                if (seg.isInType(SegmentType.PRV)
                    && entityRole.oneOf(EntityRole.RENDERING, EntityRole.ATTENDING, EntityRole.ASSISTANT_SURGEON))
                    seg.codeEntityConsumer(this::setProviderTaxonomy);
            }
        } else if (seg.isInType(SegmentType.N3, SegmentType.N4) && this.seg.isParentOf(seg)) {
            Address addr = (Address) seg.entity();
            if (addr != null) {
                if (this.address == null) this.address = new Address();
                this.address.populate(addr);
            }
        }
    }

    public void setProviderTaxonomy(CodeEntity codeEntity) {
        // Code entities of any other subtype are ignored, so an earlier taxonomy is kept.
        if (codeEntity.subType().equals(ReferenceType.PROVIDER_TAXONOMY)) this.providerTaxonomy = codeEntity;
    }

    /**
     * Falls back to "ID" both when the type is missing and when its short description is null.
     */
    public String friendlyIdType() {
        String idLabel = "ID";
        if (identificationType() != null && identificationType().shortDesc() != null)
            idLabel = identificationType().shortDesc();
        return idLabel;
    }

    public CodeEntity providerTaxonomy() {
        return this.providerTaxonomy;
    }

    /**
     * Overwrites all three denormalized fields each time, so it should run after all segments have
     * been applied. It needs entityRole to be non-null.
     */
    public void prepForPersistence() {
        this.idName = getIdAndName();
        this.idNameRole = prepIdAndNameAndRole();
        this.searchWords = createSearchWords();
    }

    /**
     * Collects tokens from names, ids, role descriptions, taxonomy code, tax id and gender, then
     * adds words from nested objects.
     */
    public Set<String> createSearchWords() {
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(
            this.lastNameOrOrgName,
            this.firstName,
            this.identifier,
            this.entityRole.desc(),
            this.entityRole.shortDesc(),
            this.taxonomyCode,
            this.taxId,
            (this.gender != null) ? this.gender.desc() : null);
        // The raw identifier is also stored with a prefix, NPI for NPI identifiers and ID
        // otherwise, so searches can target identifier kinds. The additional-id fallback is not
        // applied here.
        if (identifier != null) {
            SearchWordsPrefix prefix = SearchWordsPrefix.ID;
            if (identificationType == IdentificationType.NPI) prefix = SearchWordsPrefix.NPI;
            SearchWordsUtils.addWordWithPrefix(searchWords, prefix, identifier);
        }
        if (address != null) {
            searchWords.addAll(address.prepSearchWords());
        }

        if (providerTaxonomy != null) {
            searchWords.addAll(providerTaxonomy.prepSearchWords());
        }
        // Additional identifications are added as whole values, without tokenizing or a prefix.
        if (additionalIds != null)
            searchWords.addAll(additionalIds.stream().map(Reference::identification).collect(Collectors.toSet()));

        if (contacts != null) {
            for (ContactInfo contactInfo : contacts) {
                searchWords.addAll(contactInfo.prepSearchWords());
            }
        }
        return searchWords;
    }

    /**
     * Stores the loop in its own field, separate from the loop on the kept segment copy that
     * populateFromSeg compares.
     */
    @Override
    public void loop(String loop) {
        this.loop = loop;
    }

    @Override
    public String loop() {
        return this.loop;
    }
}
