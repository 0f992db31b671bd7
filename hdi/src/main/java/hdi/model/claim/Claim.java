/*
 * Models a claim built from EDI segments and later prepared for storage and for the API.
 * populateFromSegInitial receives the claim's key segment: it maps its elements, creates the
 * paired ClaimTransaction, attaches the current transaction and registers both in the parsing
 * results. populateFromSeg then receives later segments; direct children of the key segment feed
 * fields, attachments, other subscribers, providers, dental data, service dates and HI codes,
 * while service lines are accepted at any depth below it. populateFromSegInitial must run first,
 * because it sets the seg and claimTransaction fields that every later method reads.
 * prepForPersistence moves normalized codes onto the ClaimTransaction and builds search words;
 * prepForApi copies the id and providers back from it for claims loaded from storage.
 */
package hdi.model.claim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.DateTimePeriod;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.Attachment;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.dental.OrthodonticInfo;
import hdi.model.dental.ToothStatus;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Jackson reads fields directly and ignores the generated getters; accessors are fluent, so
 * referralNumber() reads and referralNumber(x) writes and returns this. Equality uses only
 * transactionType plus the superclass's included fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Getter(onMethod_ = @JsonIgnore)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Accessors(fluent = true, chain = true)
@Slf4j
public class Claim extends ClaimOrPayment implements ProviderHolder {

  /**
   * One static mapper is shared by every Claim; populate copies segment elements into fields, and
   * the EdiElt annotations steer which element feeds each field or method.
   */
  public static EdiObjectMapper<Claim> mapper = new EdiObjectMapper<>();

  /**
   * Holds the trimmed copy of the key segment made at the end of populateFromSegInitial;
   * populateFromSeg uses it for its parent and ancestor checks.
   */
  @Transient
  @JsonIgnore
  @ToString.Exclude
  private EdiSeg seg;

  /**
   * Taken from the current transaction during initial population, so it stays null when no parsing
   * results are given.
   */
  @Schema(example = "PROF")
  @JsonIgnore
  @EqualsAndHashCode.Include
  private TransactionType transactionType;

  @EdiElt("provider_or_supplier_signature_indicator")
  private String providerSignatureIndicator;
  @EdiElt("medicare_assignment_code")
  private String assignmentParticipationCode;
  private String assignmentCertificationIndicator;
  private String releaseOfInformationCode;
  @EdiElt("special_program_indicator")
  private String specialProgramCode;
  private String delayReasonCode;
  private String referralNumber;
  @EdiElt("prior_authorization")
  private String priorAuthorizationNumber;
  private String repricedReferenceNumber;
  private String adjustedRepricedReferenceNumber;
  /**
   * Read through the sourceClaimId() accessor, which falls back to patientControlNumber;
   * prepSourceClaimId stores that fallback before persistence.
   */
  @JsonIgnore
  private String sourceClaimId;
  @EdiElt.Exclude
  private String sourceClaimVersionId;
  
  @EdiElt.Exclude
  private LocalDate paidDate;
  @EdiElt("auto_accident_state_or_province")
  private String accidentState;
  private String medicalRecordNumber;
  private String peerReviewAuthorizationNumber;
  private String demonstrationProjectIdentifier;
  private LocalDate onsetOfCurrentIllnessOrInjuryDate;
  private LocalDate initialTreatmentDate;
  private LocalDate lastSeenDate;
  private LocalDate acuteManifestationDate;
  private LocalDate accidentDate;
  private LocalDate orthodonticBandingDate;
  private LocalDate lastMenstrualPeriodDate;
  private LocalDate lastXRayDate;
  private LocalDate prescriptionDate;
  private LocalDate assumedCareDate;
  private LocalDate relinquishedCareDate;
  @EdiElt("disability_date")
  private LocalDate disabilityDateFrom;
  private LocalDate disabilityDateTo;
  /**
   * admissionDateOrDateTime returns admissionDate when set and otherwise this value.
   */
  private LocalDateTime admissionDateAndHour;
  private LocalDate admissionDate;
  private LocalDate dischargeDate;
  @EdiElt("discharge_time")
  @Schema(type = "String", format = "date-time")
  private LocalTime dischargeTime;
  private LocalDate repricerReceivedDate;

  @EdiElt.Exclude
  private OrthodonticInfo orthodonticInfo;
  @EdiElt.Exclude
  private List<ToothStatus> toothStatuses;
  private String clearinghouseTraceNumber;
  @EdiElt("admission_type_code")
  private String admissionTypeCode;
  @EdiElt("admission_source_code")
  private String admissionSourceCode;
  @EdiElt("patient_status_code")
  private String patientStatusCode;
  @EdiElt("claim_original_reference_number")
  private String originalReferenceNumber;
  @EdiElt("claim_filling_indicator_code")
  private String claimFillingIndicatorCode;

  @EdiElt("non_institutional_claim_type_code")
  private String nonInstitutionalClaimTypeCode;
  private BigDecimal patientResponsibilityAmount;
  private String serviceAuthorizationExceptionCode;
  private String predeterminationOfBenefitsIdentifier;

  @EdiElt.Exclude
  private CodeEntity drg;

  /**
   * Filled one record per call by addFixedFormatRecord, which the mapper invokes for the first
   * element of K3 segments.
   */
  @EdiElt.Exclude
  private List<String> fixedFormatRecords;

  /**
   * Written through the claimNote(String) method below, which appends rather than replaces.
   */
  private String claimNote;
  @EdiElt("billing_note_text")
  private String billingNote;

  /**
   * Set while scanning the transaction's entities, and for stored claims replaced in prepForApi by
   * the ClaimTransaction's billing provider.
   */
  @Transient
  @EdiElt.Exclude
  private OrgOrPerson billingProvider;
  /**
   * A LinkedHashSet keeps providers in arrival order and holds equal entries once.
   */
  @Transient
  @EdiElt.Exclude
  private Set<OrgOrPerson> providers;
  /**
   * Positions in this list matter: each diagnosis's index is handed to the service lines when it
   * is added.
   */
  private List<CodeEntity> diags;
  private List<CodeEntity> procs;

  private List<CodeEntity> occurrences;
  private List<CodeEntity> occurrenceSpans;
  private List<CodeEntity> conditions;
  private List<CodeEntity> valueInfos;

  private List<Attachment> attachments;

  /**
   * Set to the number of service lines in prepForPersistence, 0 when there are none.
   */
  @EdiElt.Exclude
  @JsonIgnore
  private int lineCount;
  @JsonIgnore
  private LocalDateTime checkTimestamp;
  @Transient
  @JsonIgnore
  private ClaimTransaction claimTransaction;
  @JsonIgnore
  private Set<String> tags;
  /**
   * Built by prepSearchWords during prepForPersistence.
   */
  @JsonIgnore
  private Set<String> searchWords;
  

  /**
   * An explicit source claim id wins; otherwise the patient control number stands in, which may
   * itself be null.
   */
  public String sourceClaimId() {
    if (sourceClaimId != null) {
      return sourceClaimId;
    }
    return patientControlNumber;
  }
  /**
   * Delegates to the ClaimTransaction, so it needs populateFromSegInitial to have run first.
   */
  @Override
  public String id() {
    return claimTransaction.id();
  }

  public Claim() {
    objectType = ObjectType.CLAIM;
  }

  /**
   * The placeholder transaction and a new ClaimTransaction are created even without results, so
   * later methods find non-null objects; with a current transaction they are linked to it and
   * registered in the results.
   */
  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
    this.transaction = new EdiTransaction();
    claimTransaction = new ClaimTransaction();
    claimTransaction.claim(this);
    if (results != null && results.curTransaction() != null) {
      this.transaction = results.curTransaction();
      // Copied after mapper.populate, so it carries the charge amount just mapped from the key
      // segment.
      claimTransaction.chargeAmount(chargeAmount);
      
      populateBillingProviderPatient(claimTransaction, results);
      transactionType = this.transaction.transactionType();
      results.claimTransactions().add(claimTransaction);
      results.claims().add(this);
    }

    // Done last, after the segment has been mapped and the claim registered.
    this.seg = EdiSeg.cloneKeySegInfo(seg);
  }

  /**
   * Returns a LocalDate when admissionDate is set, else the LocalDateTime, else null.
   */
  public Temporal admissionDateOrDateTime() {
    return admissionDate != null ? admissionDate : admissionDateAndHour;
  }

  /**
   * Scans every entity of the current transaction but those of earlier claims' loops (23xx, such as
   * another payer's subscriber and billing provider). When several billing providers, subscribers
   * or patients appear, the last one seen wins.
   */
  private void populateBillingProviderPatient(ClaimTransaction myClaimTran, EdiParsingResults results) {

    for (EdiEntity ent : results.curTranEntities()) {
      if (StringUtils.startsWith(ent.loop(), "23")) {
        continue;
      }
      // Reset for each entity, so only a billing provider found in this iteration updates the
      // claim; the local shadows the field.
      OrgOrPerson billingProvider = null;
      if (ent instanceof OrgOrPerson orgOrPerson) {
        if (orgOrPerson.entityRole() == EntityRole.BILLING_PROVIDER) {
          billingProvider = orgOrPerson;
        }
      } else if (ent instanceof PatientSubscriber patSub) {
        if (patSub.isSubscriber()) {
          subscriber = patSub;
        } else {
          patient = patSub;
        }
      }
      // A later billing provider replaces the earlier one as the ClaimTransaction's and claim's
      // billing provider, but each is also handed to addProvider.
      if (billingProvider != null) {
        myClaimTran.billingProvider(billingProvider);
        myClaimTran.addProvider(billingProvider);
        this.billingProvider = billingProvider;
      }
    }

  }

  /**
   * Only a direct child of the key segment feeds fields; a REF child is mapped into both the claim
   * and its transaction.
   */
  @Override
  public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {

    if (this.seg.isParentOf(seg)) {
      if (seg.isInType(SegmentType.DTP, SegmentType.AMT, SegmentType.QTY, SegmentType.REF, SegmentType.NTE,
          SegmentType.CL1, SegmentType.K3)) {
        mapper.populate(this, seg);
      }
      if (seg.isInType(SegmentType.REF)) {
        EdiTransaction.mapper.populate(transaction, seg);
      }
    }

    EdiEntity ent = seg.entity();
    // Service lines count at any depth under the claim, unlike the entities below, which must be
    // direct children.
    if (ent instanceof ServiceLine line && this.seg.isAncestorOf(seg)) {
      addLine(line);
    }
    // The chain is exclusive: each entity lands in at most one branch.
    if (ent instanceof Attachment attachment && this.seg.isParentOf(seg)) {
      attachments = CollectionUtils.addWithInit(attachments, attachment);
    } else if (ent instanceof PatientSubscriber sub && sub.isSubscriber() && this.seg.isParentOf(seg)) {
      otherSubscribers = CollectionUtils.addWithInit(otherSubscribers, sub);
    } else if (ent instanceof OrgOrPerson prov && prov.entityRole().isProvider() && this.seg.isParentOf(seg)) {
      claimTransaction.addProvider(prov);
      addProvider(prov);
    } else if (ent instanceof ToothStatus toothStatus && this.seg.isParentOf(seg)) {
      toothStatuses = CollectionUtils.addWithInit(toothStatuses, toothStatus);
    } else if (ent instanceof OrthodonticInfo orthoInfo && this.seg.isParentOf(seg)) {
      this.orthodonticInfo = orthoInfo;
    } else if (ent instanceof DateTimePeriod dateTimePeriod
        && (dateTimePeriod.type() == DateType.SERVICE && this.seg.isParentOf(seg))) {
      serviceDateFrom = dateTimePeriod.date();
      serviceDateTo = dateTimePeriod.dateTo();
      if (serviceDateTo == null) {
        serviceDateTo = serviceDateFrom;
      }
    }

    // Each code entity parsed from an HI segment is sorted into its list by addCodeEntityForClaim.
    if (seg.isInType(SegmentType.HI) && this.seg.isParentOf(seg)) {
      seg.codeEntityConsumer(this::addCodeEntityForClaim);
    }
  }

  // This populates all codes: both claim level and line level
  public List<CodeEntity> allCodeEntities() {
    // Claim-level codes come first, then each line's codes in line order.
    List<CodeEntity> allCodeEntities = new ArrayList<>(allClaimLevelCodeEntities());
    for (ServiceLine l : lines) {
      allCodeEntities.addAll(l.allCodeEntities());
    }
    return allCodeEntities;
  }

  public List<CodeEntity> allClaimLevelCodeEntities() {
    // addIfNotNull skips lists or codes that were never set; the order is diags, procs, UB code
    // lists, frequency, facility, then DRG.
    List<CodeEntity> allCodeEntities = new ArrayList<>();
    CollectionUtils.addIfNotNull(allCodeEntities, diags);
    CollectionUtils.addIfNotNull(allCodeEntities, procs);
    CollectionUtils.addIfNotNull(allCodeEntities, occurrences);
    CollectionUtils.addIfNotNull(allCodeEntities, occurrenceSpans);
    CollectionUtils.addIfNotNull(allCodeEntities, conditions);
    CollectionUtils.addIfNotNull(allCodeEntities, valueInfos);
    CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);
    CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
    CollectionUtils.addIfNotNull(allCodeEntities, drg);
    return allCodeEntities;
  }

  /**
   * Includes procedure codes from service lines as well as the claim level.
   */
  public List<CodeEntity> procCodeEntities() {
    return allCodeEntities().stream().filter(codeEntity -> codeEntity.subType() instanceof ProcType)
        .collect(Collectors.toList());
  }

  @EdiElt(segType = "K3", pos = 1)
  public void addFixedFormatRecord(String record) {
    fixedFormatRecords = CollectionUtils.addWithInit(fixedFormatRecords, record);
  }

  /**
   * Notes accumulate: setting "A" then "B" leaves "A\nB".
   */
  public Claim claimNote(String note) {
    if (this.claimNote == null) {
      this.claimNote = note;
    } else {
      this.claimNote = this.claimNote + "\n" + note;
    }
    return this;
  }

  /**
   * Routes one code entity by its subtype. The third diagnosis added gets index 2, and each
   * existing line links it at that index. Among procedures only ICD-10-PCS, ICD-10-PCS principal
   * and HCPCS principal are kept. UB occurrence, span, condition and value codes go to their
   * lists, while a DRG replaces any earlier one, so the last wins.
   */
  public void addCodeEntityForClaim(CodeEntity codeEntity) {
    if (codeEntity.subType() instanceof DiagType) {
      if (diags == null) {
        diags = new ArrayList<>();
      }
      diags.add(codeEntity);
      // If diags are defined after lines we must link diags to each line again
      if (lines != null) {
        for (ServiceLine line : lines) {
          line.addDiag(codeEntity, diags.size() - 1);
        }
      }
    }

    // We only take specific values (procs come at line level
    if (codeEntity.subType() instanceof ProcType) {
      if (codeEntity.subType() == ProcType.ICD_10_PCS || codeEntity.subType() == ProcType.ICD_10_PCS_PRINCIPAL
          || codeEntity.subType() == ProcType.HCPCS_PRINCIPAL) {
        if (procs == null) {
          procs = new ArrayList<>();
        }
        procs.add(codeEntity);
      }

      // UB codes

    } else if (codeEntity.subType() == UbCodeType.OCCURRENCE) {
      if (occurrences == null) {
        occurrences = new ArrayList<>();
      }
      occurrences.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.OCCURRENCE_SPAN) {
      if (occurrenceSpans == null) {
        occurrenceSpans = new ArrayList<>();
      }
      occurrenceSpans.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.CONDITION) {
      if (conditions == null) {
        conditions = new ArrayList<>();
      }
      conditions.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.VALUE) {
      if (valueInfos == null) {
        valueInfos = new ArrayList<>();
      }
      valueInfos.add(codeEntity);

    } else if (codeEntity.subType() == UbCodeType.DRG) {
      this.drg = codeEntity;
    }
  }

  @Override
  public String summaryStringAsParent() {
    return "Claim " + summaryString();
  }

  /**
   * Starts from 0.00 and skips lines without a charge: lines of 10.50, none and 2.25 give 12.75.
   */
  public BigDecimal totalLinesChargeAmount() {
    BigDecimal amt = new BigDecimal("0.00");
    for (ServiceLine line : lines) {
      if (line.chargeAmount() != null) {
        amt = amt.add(line.chargeAmount());
      }
    }
    return amt;
  }

  /**
   * The order matters: the superclass prepares first, then codes are normalized and moved to the
   * ClaimTransaction, and only then are search words built from them.
   */
  @Override
  public void prepForPersistence() {
    super.prepForPersistence();

    // Claim.dateFrom falls back to the creation date of the transaction
    if (dateFrom == null && transaction != null) {
      dateFrom = transaction.creationDate();
    }

    prepSourceClaimId();

    List<CodeEntity> allCodeEnts = allCodeEntities();
    // The billing provider's taxonomy is normalized along with the claim's codes.
    if (claimTransaction.billingProvider() != null && claimTransaction.billingProvider().providerTaxonomy() != null) {
      allCodeEnts.add(claimTransaction.billingProvider().providerTaxonomy());
    }
    prepNormalizedCodeEnts(allCodeEnts);
    claimTransaction.codeEnts(codeEnts);
    // After the move, the normalized codes live only on the ClaimTransaction.
    codeEnts = null;

    claimTransaction.prepForPersistence();
    // Must follow the move above, since prepSearchWords reads the codes from the ClaimTransaction.
    searchWords = prepSearchWords();

    lineCount = 0;
    if (lines != null) {
      lineCount = lines.size();
    }
  }

  /**
   * Adds claim identifiers, codes and note tokens to the superclass's words, then tokenizes the
   * whole set once more.
   */
  @Override
  protected Set<String> prepSearchWords() {
    Set<String> tokens = super.prepSearchWords();

    tokens.add(referralNumber);
    tokens.add(priorAuthorizationNumber);
    tokens.add(sourceClaimId);
    tokens.add(clearinghouseTraceNumber);
    tokens.addAll(SearchWordsUtils.tokenizeTextFields(claimNote));
    tokens.add(medicalRecordNumber);
    tokens.add(peerReviewAuthorizationNumber);
    tokens.add(claimFillingIndicatorCode);
    tokens.add(patientStatusCode);

    // These are the codes prepForPersistence placed on the ClaimTransaction just before this runs.
    List<NormalizedCodeEntity> normalizedCodeEnts = claimTransaction.codeEnts();
    if (normalizedCodeEnts != null && !normalizedCodeEnts.isEmpty()) {
      for (NormalizedCodeEntity codeEnt : normalizedCodeEnts) {
        tokens.addAll(codeEnt.searchWords());
      }
    }
    return SearchWordsUtils.tokenizeTextFields(tokens);
  }

  private void prepSourceClaimId() {
    if (sourceClaimId == null) {
      this.sourceClaimId = patientControlNumber;
    }
  }

  /**
   * Returns an immutable empty list instead of null, so callers cannot add through it;
   * addCodeEntityForClaim uses the field itself.
   */
  public List<CodeEntity> diags() {
    if (diags == null) {
      return List.of();
    }
    return diags;
  }

  public List<CodeEntity> procs() {
    if (procs == null) {
      return List.of();
    }
    return procs;
  }

  @JsonIgnore
  public CodeEntity getPrincipalDiagnosis() {
    if (diags == null) {
      return null;
    }
    for (CodeEntity codeEntity : diags) {
      if (isPrincipalDiag(codeEntity)) {
        return codeEntity;
      }
    }
    return null;
  }

  @JsonIgnore
  public CodeEntity getDiagByType(DiagType type) {
    return getCodeEntByType(diags, type);
  }

  @JsonIgnore
  public CodeEntity getProcByType(ProcType type) {
    return getCodeEntByType(procs, type);
  }

  @JsonIgnore
  public List<CodeEntity> getDiagsByType(DiagType type) {
    return getCodeEntsByType(diags, type);
  }

  @JsonIgnore
  public List<CodeEntity> getProcsByType(ProcType type) {
    return getCodeEntsByType(procs, type);
  }

  /**
   * Returns the first match in list order, or null both for a null list and for no match.
   */
  public CodeEntity getCodeEntByType(List<CodeEntity> codeEntities, EdiQualifier type) {
    if (codeEntities == null) {
      return null;
    }
    CodeEntity codeEntity = null;
    List<CodeEntity> matchingCodeEnts = getCodeEntsByType(codeEntities, type);
    if (!matchingCodeEnts.isEmpty()) {
      codeEntity = matchingCodeEnts.get(0);
    }
    return codeEntity;
  }

  /**
   * A null list yields an empty list; entries without a subtype never match.
   */
  public List<CodeEntity> getCodeEntsByType(List<CodeEntity> codeEntities, EdiQualifier type) {
    if (codeEntities == null) {
      return List.of();
    }
    List<CodeEntity> matchingCodeEnts = new ArrayList<>();
    for (CodeEntity codeEntity : codeEntities) {
      if (codeEntity.subType() != null && codeEntity.subType().equals(type)) {
        matchingCodeEnts.add(codeEntity);
      }
    }
    return matchingCodeEnts;
  }


  private boolean isPrincipalDiag(CodeEntity codeEntity) {
    return codeEntity.subType() instanceof DiagType && codeEntity.subType() == DiagType.ICD_10_PRINCIPAL;
  }

  /**
   * Creates the set on first use, so providers stays null until a provider arrives.
   */
  private void addProvider(OrgOrPerson provider) {
    if (providers == null) {
      providers = new LinkedHashSet<>();
    }
    providers.add(provider);
  }

  @Override
  public void prepForApi() {
    if (isLoadedFromDb()) {
      id = claimTransaction.id();
      billingProvider = claimTransaction.billingProvider();
      copyProvsFromClaimTran();
    } else {
      generateId();
    }
    if (billingProvider != null && billingProvider.providerTaxonomy() != null) {
      billingProvider.providerTaxonomy().trimNiceToHave();
    }
    if (providers != null) {
      for (OrgOrPerson p : providers) {
        if (p.providerTaxonomy() != null) {
          p.providerTaxonomy().trimNiceToHave();
        }
      }
    }
    if (frequencyCode != null) {
      frequencyCode.trimNiceToHave();
    }
    dateFrom = null;
    dateTo = null;

    allCodeEntities().forEach(CodeEntity::trimNiceToHave);
    prepLineDiagsForApi();

    if (otherSubscribers != null) {
      for (PatientSubscriber sub : otherSubscribers) {
        prepSubscriberForApi(sub);
      }
    }
  }

  private void prepSubscriberForApi(PatientSubscriber subscriber) {
    if (subscriber.adjustments() != null) {
      for (Adjustment adj : subscriber.adjustments()) {
        if (adj.reason() != null) {
          adj.reason().trimNiceToHave();
        }
      }
    }
  }

  /**
   * Rebuilds providers from the ClaimTransaction leaving out billing providers, which are held in
   * their own field; with none left, providers stays null.
   */
  public void copyProvsFromClaimTran() {
    if (claimTransaction != null) {
      providers = null;
      for (OrgOrPerson p : claimTransaction.providers()) {
        if (p.entityRole() != EntityRole.BILLING_PROVIDER) {
          addProvider(p);
        }
      }
    }
  }

  private boolean isLoadedFromDb() {
    return claimTransaction != null && claimTransaction.id() != null;
  }

  /**
   * The attending provider is preferred; rendering is the fallback, and null means neither was
   * found.
   */
  public OrgOrPerson findRenderingOrAttending() {
    OrgOrPerson prov = ProvidersUtils.findClaimProvider(EntityRole.ATTENDING, claimTransaction);
    if (prov == null) {
      prov = ProvidersUtils.findClaimProvider(EntityRole.RENDERING, claimTransaction);
    }
    return prov;
  }

  @Override
  public OrgOrPerson getProvider(EntityRole entityRole) {
    return ProvidersUtils.findProvider(entityRole, providers);
  }

}
