/*
 * Models one claim-level payment read from an EDI payment transaction and readies it for storage
 * and an API. Parsing calls populateFromSegInitial once with the claim's key segment: it maps that
 * segment's elements, registers the payment in the parsing results and takes payer and payee from
 * the current transaction. Each later segment goes to populateFromSeg, which accepts only segments
 * whose parent is the stored key segment and routes each one by the entity it carries.
 * prepForPersistence then runs updateDerived to recompute codes, dates, adjustment totals and
 * search words from the collected state, while prepForApi assigns an id and trims code entities.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@Getter(onMethod_ = @JsonIgnore)
@EqualsAndHashCode(callSuper=true, onlyExplicitlyIncluded=true)
@ToString(callSuper=true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Slf4j
public class Payment extends ClaimOrPayment {
  /**
   * Shared by every instance; both populate methods hand it this object and a segment so it can
   * fill fields from that segment's elements.
   */
  public static EdiObjectMapper<Payment> mapper = new EdiObjectMapper<>();
    
  /**
   * Holds only key info, cloned at the end of populateFromSegInitial, and populateFromSeg tests
   * incoming segments against it, so populateFromSegInitial must run first while this is still
   * null.
   */
  @Transient
  @JsonIgnore
  @ToString.Exclude
  private EdiSeg seg;

  private String claimStatusCode;
  
  private ClaimStatus claimStatus;
  
  private BigDecimal patientResponsibilityAmount;
  
  private String claimFilingIndicatorCode;
  
  private InsurancePlanType insurancePlanType;
  
  /**
   * The only field of this class in equals and hashCode, so two payments with the same control
   * number and equal superclass state compare equal.
   */
  @EqualsAndHashCode.Include
  @EdiElt("payer_claim_control_number")
  private String payerControlNumber;

  private CodeEntity drg;

  private BigDecimal drgWeight;
  
  private BigDecimal dischargeFraction;
  
  private List<Reference> otherClaimRelatedIds;
  
  private List<Amount> supplementalAmounts;
  
  private List<Quantity> supplementalQuantities;
  
  @EdiElt.Exclude
  private OrgOrPerson payer;
  
  @EdiElt.Exclude
  private OrgOrPerson payee;
  
  @EdiElt.Exclude
  private List<Adjustment> adjustments;
  
  @Override
  @JsonIgnore
  public List<Adjustment> adjustments() {
    return this.adjustments;
  }
  
  private LocalDate coverageExpirationDate;
  
  private LocalDate claimReceivedDate;
  
  @EdiElt.Exclude
  private OrgOrPerson serviceProvider;
  
  @EdiElt.Exclude
  private OrgOrPerson crossoverCarrier;
  
  @EdiElt.Exclude
  private OrgOrPerson correctedPayer;
  
  @EdiElt.Exclude
  private OrgOrPerson correctedInsured;
  
  /**
   * updateDerived overwrites this with the claim-plus-line adjustment total, replacing any value
   * given through the setter.
   */
  @JsonIgnore
  @Setter
  private BigDecimal adjustmentAmount;
  
  @JsonIgnore
  private Set<String> searchWords;
  
  /**
   * Starts with an empty PAYMENT transaction so methods that read transaction, such as
   * prepSearchWords and populateEarliestAndLatestDates, have one even when no parsing results are
   * supplied.
   */
  public Payment() {
    super();
    objectType = ObjectType.PAYMENT;
    this.transaction = new EdiTransaction();
    transaction.transactionType(TransactionType.PAYMENT);
  }
  
  /**
   * Keeps the raw filing code and the plan type parsed from it in step.
   */
  public void claimFilingIndicatorCode(String claimFilingIndicatorCode) {
    this.claimFilingIndicatorCode = claimFilingIndicatorCode;
    this.insurancePlanType = InsurancePlanType.fromEdi(claimFilingIndicatorCode);
  }
  
  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
    // Replaced by the parser's current transaction only when results has one; otherwise the
    // payment keeps this empty transaction.
    this.transaction = new EdiTransaction();
    if(results != null) {
      results.payments().add(this);
      if(results.curTransaction() != null) {
        transaction = results.curTransaction();
        payer = transaction.sender();
        // The transaction's payer identifier fills the sender only when the sender has none, so an
        // identifier already present is kept.
        if(StringUtils.isNotBlank(transaction.payerIdentifier()) && payer.identifier() == null)
          payer.identifier(transaction.payerIdentifier());
        payee = transaction.receiver();    
      }
    }
    // Only key info is kept because this segment serves solely as the parent test for later
    // segments.
    this.seg = EdiSeg.cloneKeySegInfo(seg);
  }
  
  @Override
  public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
    // Segments belonging to another claim are ignored here.
    if(this.seg.isParentOf(seg)) {
      if(seg.isInType(SegmentType.DTM)) {
        mapper.populate(this, seg);
      }
      else if(seg.entity() instanceof Reference reference) {
        // References whose names match neither prefix are dropped.
        if(StringUtils.startsWithIgnoreCase(seg.name(), "other_claim_related_id")) {
          if(otherClaimRelatedIds == null)
            otherClaimRelatedIds = new ArrayList<>();
          otherClaimRelatedIds.add(reference);
        }
        // Rendering ids can arrive before the provider itself, so a placeholder provider with the
        // RENDERING role collects them.
        if(StringUtils.startsWithIgnoreCase(seg.name(), "rendering_provider_id")) {
          if(serviceProvider == null) {
            serviceProvider = new OrgOrPerson();
            serviceProvider.entityRole(EntityRole.RENDERING);
          }
          if(serviceProvider.additionalIds() == null)
            serviceProvider.additionalIds(new ArrayList<>());
          serviceProvider.additionalIds().add(reference);
        }
      }
      else if(seg.entity() instanceof OrgOrPerson person) {
        // Each person is wrapped in a new PatientSubscriber; roles not listed below fall to
        // default and are dropped.
        var patSub = new PatientSubscriber().person(person);
        switch(person.entityRole()) {
          case PATIENT -> patient = patSub;
          case INSURED_SUBSCRIBER -> subscriber = patSub;
          case OTHER_SUBSCRIBER -> {
            if(otherSubscribers == null)
              otherSubscribers = new ArrayList<>();
            otherSubscribers.add(patSub);
          }
          // Replaces the whole object; ids added above from earlier reference segments are kept
          // when the provider has none of its own.
          case RENDERING -> {
            if(serviceProvider != null && person.additionalIds() == null)
              person.additionalIds(serviceProvider.additionalIds());
            serviceProvider = person;
          }
          case CROSSOVER_CARRIER -> crossoverCarrier = person;
          // A PAYER found under the claim is the corrected payer; payer itself comes from the
          // transaction sender.
          case PAYER -> correctedPayer = person;
          case CORRECTED_INSURED -> correctedInsured = person;
          default -> {}
        }
      }
      else if(seg.entity() instanceof ServiceLine line) {
        addLine(line);
      }
      else if(seg.entity() instanceof GroupedAdjustments groupedAdjs) {
        if(adjustments == null)
          adjustments = new ArrayList<>();
        adjustments.addAll(groupedAdjs.adjustments());
      }
      else if(seg.entity() instanceof Amount amt && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
        if(supplementalAmounts == null)
          supplementalAmounts = new ArrayList<>();
        supplementalAmounts.add(amt);
      }
      else if(seg.entity() instanceof Quantity qty && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
        if(supplementalQuantities == null)
          supplementalQuantities = new ArrayList<>();
        supplementalQuantities.add(qty);
      }
    }
  }
  
  @Override
  public PatientSubscriber subscriber() {
    // Falls back to the patient when no separate subscriber was parsed.
    return subscriber != null ? subscriber : patient;
  }
  
  public OrgOrPerson otherSubscriber() {
    // Gives the first other subscriber's person, or null when the list is missing or empty.
    return otherSubscribers() != null && !otherSubscribers().isEmpty() ? otherSubscribers.get(0).person() : null;
  }
  
  @EdiElt("claim_status_code")
  public void setClaimStatusCode(String claimStatusCode) {
    this.claimStatusCode = claimStatusCode;
    // updateDerived refills the code from the status only when the code is null, so both must be
    // set together here.
    this.claimStatus = ClaimStatus.fromEdi(claimStatusCode);
  }
  
  @EdiElt("drg_code")
  public void setDrgCode(String drgCode) {
    // The DRG code becomes a code entity of DRG type on both code schemes, and allCodeEntities
    // appends it last.
    this.drg = new CodeEntity(PrimaryCodeType.DRG, UbCodeType.DRG, drgCode);
  }
  
  public List<CodeEntity> allCodeEntities() {
    // Order is payment-level codes, then each line's codes, then the DRG; for example facility and
    // frequency codes, two adjustment reasons, one line with one code and a DRG give six entries.
    List<CodeEntity> allCodeEntities = new ArrayList<>(allPaymentLevelCodeEntities());
    for(ServiceLine l : lines) {
      allCodeEntities.addAll(l.allCodeEntities());
    }
    if(drg != null) 
      allCodeEntities.add(drg);
    return allCodeEntities;
  }
  
  /**
   * Null codes and adjustments without a reason add nothing.
   */
  public List<CodeEntity> allPaymentLevelCodeEntities() {
    List<CodeEntity> allCodeEntities = new ArrayList<>();
    CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
    CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);
    if(adjustments != null)
      for(Adjustment adj : adjustments)
        CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
    return allCodeEntities;
  }
  
  @Override
  public void prepForApi() {
    generateId();
    // Classified again now that the lines' revenue codes, which make a payment institutional, are in
    if(facilityCode != null)
      addFacilityCodeOrPoS(facilityCode);
    // Trimming comes after facility code classification and before line diagnoses are prepared.
    trimCodeEntities();
    prepLineDiagsForApi();
  }
  
  public void trimCodeEntities() {
    // Covers line-level codes and the DRG as well as payment-level ones.
    allCodeEntities().forEach(CodeEntity::trimNiceToHave);
  }
    
  @Override
  protected Set<String> prepSearchWords() {
    // Status and plan type each add both their constant name and description as tokens.
    var tokens = super.prepSearchWords();
    tokens.add(payerControlNumber);
    if(claimStatus != null) {
      tokens.add(claimStatus.name());
      tokens.add(claimStatus.desc());
    }
    tokens.add(claimStatusCode);
    if(insurancePlanType != null) {
      tokens.add(insurancePlanType.name());
      tokens.add(insurancePlanType.desc());
    }
    SearchWordsUtils.prepPersonSearchWords(tokens, payer);
    SearchWordsUtils.prepPersonSearchWords(tokens, payee);
    SearchWordsUtils.prepPersonSearchWords(tokens, correctedInsured);
    SearchWordsUtils.prepPersonSearchWords(tokens, correctedPayer);
    // transaction is set by the constructor and by populateFromSegInitial, so it is not null here.
    tokens.add(transaction.checkOrEftTraceNumber());
    tokens.add(transaction.payerIdentifier());
    if(otherClaimRelatedIds != null) {
      for(Reference ref : otherClaimRelatedIds)
        tokens.add(ref.identification());
    }
    return SearchWordsUtils.tokenizeTextFields(tokens);
  }
  
  @Override
  public void prepForPersistence() {
    super.prepForPersistence();
    // Derived fields are computed after the superclass's own persistence preparation.
    updateDerived();
  }
  
  /**
   * Recomputed on every call so the totals and tokens reflect current adjustments and lines;
   * search words come last so they include a claimStatusCode refilled just above.
   */
  public void updateDerived() {
    prepNormalizedCodeEnts(allCodeEntities());
    populateEarliestAndLatestDates();
    preparePeriods();
    // For example, a payment holding a status but no code gets the code back from the status's EDI
    // value.
    if(claimStatus != null && claimStatusCode == null)
      claimStatusCode = claimStatus.ediValue();
    adjustmentAmount = getTotalAdjustmentAmount();
    searchWords = prepSearchWords();
  }
  
  @Override
  public void populateEarliestAndLatestDates() {
    // With a payment date, the service date range is still filled but dateFrom and dateTo are both
    // pinned to that date; without one, the superclass derives them.
    if(transaction.paymentDate() != null) {
      populateServiceDatesRange();
      dateFrom = transaction.paymentDate();
      dateTo = transaction.paymentDate();
    }
    else {
      super.populateEarliestAndLatestDates();
    }
  }
  
  @JsonIgnore
  public BigDecimal getTotalAdjustmentAmount() {
    // Example: claim adjustments of 10 and 5 and two lines totalling 20 and 0 give 35.
    BigDecimal totalAdjustmentAmount = getTotalClaimAdjustmentAmount();
    for(ServiceLine line : lines) {
      totalAdjustmentAmount = totalAdjustmentAmount.add(line.getTotalAdjustmentAmount());
    }    
    return totalAdjustmentAmount;
  }
  
  @Override
  @JsonIgnore
  public BigDecimal getTotalClaimAdjustmentAmount() {
    // Adjustments without an amount count as zero, and no adjustments at all gives zero.
    BigDecimal totalAdjustmentAmount = BigDecimal.ZERO;
    if(adjustments != null) {
      for(Adjustment adjustment : adjustments) {
        totalAdjustmentAmount = totalAdjustmentAmount.add(adjustment.amountOrZero());
      }
    }
    return totalAdjustmentAmount;
  }
  
  @JsonIgnore
  public BigDecimal getCoverageAmount() {
    // Looks up the coverage amount among the supplemental amounts collected in populateFromSeg.
    return Amount.findAmountByType(supplementalAmounts, AmountType.COVERAGE_AMOUNT); 
  }
}
