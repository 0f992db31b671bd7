/*
 * Holds one subscriber or patient from a parsed EDI claim, built up as segments arrive. The
 * parser's hooks work together: populateFromSegInitial maps the opening SBR or PAT segment and
 * keeps a trimmed copy of it in seg, and later calls use that copy to decide whether an incoming
 * segment belongs here. populateFromSegMaster lets a subscriber take in the PAT of its own loop.
 * populateFromSeg then attaches the name, amounts, adjustments, providers, payer and other-payer
 * reference numbers. populateFromSegInitial must run first, because populateFromSeg dereferences
 * seg without a null check.
 */
package hdi.model.patientsubscriber;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.InsurancePlanType;
import hdi.util.DateUtils;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Transient;

/**
 * Fields default to private, and Jackson is set to read fields directly whatever their visibility.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PatientSubscriber implements EdiEntity {
    /**
     * A copy of the opening segment, holding its key info; every loop, parent and ancestor test in
     * populateFromSeg and populateFromSegMaster is made against it.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    EdiSeg seg;
    /**
     * Static, so one mapper serves every instance; each populate call writes the given segment's
     * mapped values into the object passed in.
     */
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<PatientSubscriber> mapper = new EdiObjectMapper<>();

    //SBR: SUBSCRIBER INFORMATION
    @Prop(edi = "SBR01")
    @EdiElt("payer_responsibility_sequence_number_code")
    PayerRespSequenceType payerResponsibilitySequence; // SBR01

    @Prop(edi = "SBR02")
    @EdiElt("individual_relationship_code")
    RelationshipType relationshipType; // SBR02

    @Prop(edi = "SBR03")
    @EdiElt("insured_group_or_policy_number")
    String groupOrPolicyNumber; // SBR03

    @Prop(edi = "SBR04")
    @EdiElt("insured_group_name")
    String groupName; // SBR04

    /**
     * Writing this through claimFilingIndicatorCode(String) also refreshes insurancePlanType, so
     * that setter keeps the two in step.
     */
    @Prop(edi = "SBR09")
    String claimFilingIndicatorCode; // SBR09
    /**
     * Derived from claimFilingIndicatorCode by InsurancePlanType.fromEdi in the setter rather than
     * mapped from a segment.
     */
    InsurancePlanType insurancePlanType;

    // NM1: SUBSCRIBER NAME
    @EdiElt.Exclude
    @Prop(edi = "NM1", entityRole = EntityRole.SUBSCRIBER, objType = ObjType.PARTY)
    OrgOrPerson person = null; // NM1

    /**
     * Either of two element names fills this date, so it serves both the insured and the patient
     * form.
     */
    @Prop(edi = "PAT06")
    @EdiElt({"insured_individual_death_date", "patient_death_date"})
    LocalDate deathDate; // PAT06

    @Prop(edi = "PAT09", desc = "Patient weight in pounds")
    BigDecimal weight; // PAT09
    @EdiElt(pos = 9, segType = "PAT")
    @Prop(edi = "PAT09")
    String pregnancyIndicator; // PAT09

    // Adjustments, e.g. CAS
    @EdiElt.Exclude
    List<Adjustment> adjustments; // CAS

    //AMT: Coordination of benefits payer paid amount
    BigDecimal payerPaidAmount; // AMT

    //AMT: amount this patient or subscriber gets no benefits for on this claim
    BigDecimal nonCoveredAmount; // AMT

    //AMT: amount the patient still owes
    BigDecimal remainingPatientLiabilityAmount; // AMT

    //REF: OTHER PAYER PRIOR AUTHORIZATION NUMBER
    @EdiElt("other_payer_prior_authorization_number")
    String payerPriorAuthorizationNumber; // REF

    //REF: OTHER PAYER REFERRAL NUMBER
    @EdiElt("other_payer_referral_number")
    String payerReferralNumber; // REF: OTHER PAYER REFERRAL NUMBER

    //REF: OTHER PAYER PRE-DETERMINATION OF BENEFIT IDENTIFIER
    @EdiElt("other_payer_predetermination_identifier")
    String payerPredeterminationOfBenefitsIdentifier; // REF

    //REF: OTHER PAYER CLAIM CONTROL NUMBER
    @EdiElt("other_payer_claim_control_number")
    String payerClaimControlNumber; // REF

    //NM1: OTHER PAYER ORGANIZATION NAME, ID
    @EdiElt.Exclude
    @Prop(edi = "NM1", entityRole = EntityRole.PAYER, objType = ObjType.PARTY)
    OrgOrPerson payer; // NM1

    //NM1: OTHER PROVIDERS (Billing, referring, etc.)
    @EdiElt.Exclude
    List<OrgOrPerson> providers; // NM1

    /**
     * Set only when the opening segment is an SBR; it gates the PAT merge in populateFromSegMaster
     * and the SUBSCRIBER role stamp in populateFromSeg.
     */
    @EdiElt.Exclude
    @JsonIgnore
    private boolean isSubscriber;

    @EdiElt.Exclude
    @JsonIgnore
    String loop;

    /**
     * Each owner loop pairs with one name loop in populateFromSeg: 2000B with 2010BA, 2320 with
     * 2330A, and 2000C with 2010CA.
     */
    public static final String SUBSCRIBER_LOOP = "2000B";
    public static final String SUBSCRIBER_NAME_LOOP = "2010BA";
    public static final String OTHER_SUBSCRIBER_LOOP = "2320";
    public static final String OTHER_SUBSCRIBER_NAME_LOOP = "2330A";
    public static final String OTHER_SUBSCRIBER_CHILD_LOOP_PREFIX = "2330";
    public static final String PATIENT_LOOP = "2000C";
    public static final String PATIENT_NAME_LOOP = "2010CA";

    /**
     * Updates the code and the derived plan type together; writing the field alone would leave
     * insurancePlanType stale.
     */
    public void claimFilingIndicatorCode(String claimFilingIndicatorCode) {
        this.claimFilingIndicatorCode = claimFilingIndicatorCode;
        this.insurancePlanType = InsurancePlanType.fromEdi(claimFilingIndicatorCode);
    }

    // A copying constructor.  The copy shares the referenced objects (person, payer, lists)
    // with the original.
    public PatientSubscriber(PatientSubscriber otherPatientSubscriber) {
        // Copies every instance field, including the seg anchor and loop, so the copy answers loop
        // tests as the original does. Because the lists are shared, populateFromSeg appending to
        // one copy's adjustments or providers also changes the other copy.
        this.seg = otherPatientSubscriber.seg;
        this.payerResponsibilitySequence = otherPatientSubscriber.payerResponsibilitySequence;
        this.relationshipType = otherPatientSubscriber.relationshipType;
        this.groupOrPolicyNumber = otherPatientSubscriber.groupOrPolicyNumber;
        this.groupName = otherPatientSubscriber.groupName;
        this.claimFilingIndicatorCode = otherPatientSubscriber.claimFilingIndicatorCode;
        this.insurancePlanType = otherPatientSubscriber.insurancePlanType;
        this.person = otherPatientSubscriber.person;
        this.deathDate = otherPatientSubscriber.deathDate;
        this.weight = otherPatientSubscriber.weight;
        this.pregnancyIndicator = otherPatientSubscriber.pregnancyIndicator;
        this.payer = otherPatientSubscriber.payer;
        this.payerPaidAmount = otherPatientSubscriber.payerPaidAmount;
        this.nonCoveredAmount = otherPatientSubscriber.nonCoveredAmount;
        this.remainingPatientLiabilityAmount = otherPatientSubscriber.remainingPatientLiabilityAmount;
        this.adjustments = otherPatientSubscriber.adjustments;
        this.providers = otherPatientSubscriber.providers;
        this.isSubscriber = otherPatientSubscriber.isSubscriber;
        this.payerPriorAuthorizationNumber = otherPatientSubscriber.payerPriorAuthorizationNumber;
        this.payerReferralNumber = otherPatientSubscriber.payerReferralNumber;
        this.payerPredeterminationOfBenefitsIdentifier = otherPatientSubscriber.payerPredeterminationOfBenefitsIdentifier;
        this.payerClaimControlNumber = otherPatientSubscriber.payerClaimControlNumber;
        this.loop = otherPatientSubscriber.loop;
    }

    /**
     * Maps the opening segment, then for an SBR marks the entity as a subscriber and fills a
     * missing SBR02 with SELF. For example, an SBR with an empty relationship ends up SELF, so
     * nameAndRelationship adds no suffix. A PAT-opened entity keeps whatever relationship the
     * mapper set.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
        if (seg.isInType(SegmentType.SBR)) {
            this.isSubscriber = true;
            if (this.relationshipType == null) {
                this.relationshipType = RelationshipType.SELF;
            }
        }

        // Stored after mapping; from here on this copy is the anchor for deciding which later
        // segments belong to this entity.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    /**
     * Returns true only when it took the segment: the entity is a subscriber and the segment is a
     * PAT inside loop 2000B. Anything else, such as a PAT in 2000C, returns false and leaves the
     * segment to other handlers.
     */
    @Override
    public boolean populateFromSegMaster(EdiSeg seg, EdiParsingResults results) {
        if (isSubscriber && seg.isInType(SegmentType.PAT) && seg.isInLoop(PatientSubscriber.SUBSCRIBER_LOOP)) {
            mapper.populate(this, seg);
            return true;
        }
        return false;
    }

    /**
     * Null when no person is attached; otherwise DateUtils.age works from the person's birth date
     * as of the given date.
     */
    public Integer age(LocalDate onThisDate) {
        Integer age = null;
        if (this.person != null) {
            age = DateUtils.age(this.person.birthDate(), onThisDate);
        }
        return age;
    }

    /**
     * Null without a person. When the relationship is set and not SELF, its description is
     * appended to the full name using " (" and ")" as wrappers; SELF or null returns the bare
     * name.
     */
    public String nameAndRelationship() {
        if (this.person == null) {
            return null;
        }

        String nameVal = name();
        if (this.relationshipType != null && this.relationshipType != RelationshipType.SELF) {
            nameVal = FormattingUtils.concat(nameVal, this.relationshipType().desc(), " (", ")");
        }
        return nameVal;
    }

    public String name() {
        if (this.person == null) {
            return null;
        }

        return this.person.fullName();
    }

    @Override
    public String summaryString() {
        return nameAndRelationship();
    }

    /**
     * The three checks below run independently, not as an else chain, so one segment can both
     * supply the name and match a later test.
     */
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Name from the name loop that belongs to this subscriber's or patient's loop
        if (seg.isInType(SegmentType.NM1) && this.person == null &&
            (
                (this.seg.isInLoop(PatientSubscriber.SUBSCRIBER_LOOP) && seg.isInLoop(SUBSCRIBER_NAME_LOOP)) ||
                (this.seg.isInLoop(PatientSubscriber.OTHER_SUBSCRIBER_LOOP) && seg.isInLoop(OTHER_SUBSCRIBER_NAME_LOOP)) ||
                (this.seg.isInLoop(PatientSubscriber.PATIENT_LOOP) && seg.isInLoop(PATIENT_NAME_LOOP))
            ) &&
                seg.entity() instanceof OrgOrPerson) {
            this.person = (OrgOrPerson)seg.entity();
            // Only SBR-opened entities stamp SUBSCRIBER on the attached person, and this changes
            // the shared OrgOrPerson object in place; patient names keep their role.
            if (this.isSubscriber) {
                this.person.entityRole(EntityRole.SUBSCRIBER);
            }
        }

        // Direct children only: AMT values are mapped, grouped adjustments are appended, provider
        // names are added and a payer name is stored.
        if (this.seg.isParentOf(seg)) {
            if (seg.isInType(SegmentType.AMT)) {
                mapper.populate(this, seg);
            }
            else if (seg.entity() instanceof GroupedAdjustments groupedAdjs) {
                // Created lazily, so an entity with no adjustments keeps null rather than an empty
                // list.
                if (adjustments == null) {
                    adjustments = new ArrayList<>();
                }
                adjustments.addAll(groupedAdjs.adjustments());
            }
            else if (seg.entity() instanceof OrgOrPerson namedEntity &&
                     namedEntity.entityRole().isProvider()) {
                // Also lazy, so it stays null when no provider name is a direct child.
                if (providers == null) {
                    providers = new ArrayList<>();
                }
                providers.add(namedEntity);
            }
            else if (seg.entity() instanceof OrgOrPerson namedEntity &&
                     namedEntity.entityRole() == EntityRole.PAYER) {
                // A later payer name segment replaces an earlier one, so the last one wins.
                payer = namedEntity;
            }
        }

        //REF: other payer reference numbers (loop 2330B)
        if (this.seg.isAncestorOf(seg) &&
                (seg.isInType(SegmentType.REF) && seg.isInLoop("2330B") )) {
            mapper.populate(this, seg);
        }
    }

    /**
     * Only the person is forwarded for preparation; the payer and providers are left as they are.
     */
    public void prepForPersistence() {
        if (this.person != null) {
            this.person.prepForPersistence();
        }
    }

    @Override
    public void loop(String loop) {
        this.loop = loop;
    }

    @Override
    public String loop() {
        return this.loop;
    }

    @JsonIgnore
    public EdiSeg seg() {
        return this.seg;
    }

    @JsonIgnore
    public PayerRespSequenceType payerResponsibilitySequence() {
        return this.payerResponsibilitySequence;
    }

    @JsonIgnore
    public RelationshipType relationshipType() {
        return this.relationshipType;
    }

    @JsonIgnore
    public String groupOrPolicyNumber() {
        return this.groupOrPolicyNumber;
    }

    @JsonIgnore
    public String groupName() {
        return this.groupName;
    }

    @JsonIgnore
    public String claimFilingIndicatorCode() {
        return this.claimFilingIndicatorCode;
    }

    @JsonIgnore
    public InsurancePlanType insurancePlanType() {
        return this.insurancePlanType;
    }

    @JsonIgnore
    public OrgOrPerson person() {
        return this.person;
    }

    @JsonIgnore
    public LocalDate deathDate() {
        return this.deathDate;
    }

    @JsonIgnore
    public BigDecimal weight() {
        return this.weight;
    }

    @JsonIgnore
    public String pregnancyIndicator() {
        return this.pregnancyIndicator;
    }

    @JsonIgnore
    public List<Adjustment> adjustments() {
        return this.adjustments;
    }

    @JsonIgnore
    public BigDecimal payerPaidAmount() {
        return this.payerPaidAmount;
    }

    @JsonIgnore
    public BigDecimal nonCoveredAmount() {
        return this.nonCoveredAmount;
    }

    @JsonIgnore
    public BigDecimal remainingPatientLiabilityAmount() {
        return this.remainingPatientLiabilityAmount;
    }

    @JsonIgnore
    public String payerPriorAuthorizationNumber() {
        return this.payerPriorAuthorizationNumber;
    }

    @JsonIgnore
    public String payerReferralNumber() {
        return this.payerReferralNumber;
    }

    @JsonIgnore
    public String payerPredeterminationOfBenefitsIdentifier() {
        return this.payerPredeterminationOfBenefitsIdentifier;
    }

    @JsonIgnore
    public String payerClaimControlNumber() {
        return this.payerClaimControlNumber;
    }

    @JsonIgnore
    public OrgOrPerson payer() {
        return this.payer;
    }

    @JsonIgnore
    public List<OrgOrPerson> providers() {
        return this.providers;
    }

    @JsonIgnore
    public boolean isSubscriber() {
        return this.isSubscriber;
    }

    /**
     * Leaves out seg, loop, pregnancyIndicator and three of the four other-payer reference
     * numbers, so log output won't show them.
     */
    @Override
    public String toString() {
        return "PatientSubscriber(payerResponsibilitySequence=" + payerResponsibilitySequence() + ", relationshipType="
                + relationshipType() + ", groupOrPolicyNumber=" + groupOrPolicyNumber() + ", groupName=" + groupName()
                + ", claimFilingIndicatorCode=" + claimFilingIndicatorCode() + ", insurancePlanType="
                + insurancePlanType() + ", person=" + person() + ", deathDate=" + deathDate() + ", weight=" + weight()
                + ", adjustments=" + adjustments() + ", payerPaidAmount=" + payerPaidAmount() + ", nonCoveredAmount="
                + nonCoveredAmount() + ", remainingPatientLiabilityAmount=" + remainingPatientLiabilityAmount()
                + ", payerClaimControlNumber=" + payerClaimControlNumber() + ", payer=" + payer() + ", providers="
                + providers() + ", isSubscriber=" + isSubscriber() + ")";
    }

    /**
     * Sets the person directly, skipping the loop matching and the SUBSCRIBER role stamp done in
     * populateFromSeg; returns this for chaining.
     */
    public PatientSubscriber person(OrgOrPerson person) {
        this.person = person;
        return this;
    }

    /**
     * Replaces the list reference, so a later populateFromSeg appends into the caller's list
     * rather than a new one.
     */
    public PatientSubscriber adjustments(List<Adjustment> adjustments) {
        this.adjustments = adjustments;
        return this;
    }

    /**
     * Replaces the payer and returns this; a later payer name segment that is a direct child would
     * overwrite it.
     */
    public PatientSubscriber payer(OrgOrPerson payer) {
        this.payer = payer;
        return this;
    }
}
