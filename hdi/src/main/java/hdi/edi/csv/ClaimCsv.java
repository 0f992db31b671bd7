package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.TransactionType;
import hdi.model.Attachment;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

/**
 * A representation of a claim in a CSV file.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClaimCsv {
  @Prop(masterClass = PaymentCsv.class)
  private String                          id;
  @Prop(masterClass = PaymentCsv.class)
  private String                          transactionType;
  @Prop(masterClass = PaymentCsv.class)
  private String                          fileName;
  @Prop(masterClass = PaymentCsv.class)
  private String                          transactionControlNumber;
  @Prop(edi = "BHT02")
  private String                          transactionSetPurposeCode;
  @Prop(edi = "BHT03")
  private String                          originatorApplicationTransactionId;
  @Prop(edi = {"BHT04", "BHT05"})
  private LocalDateTime                   transactionCreationDateTime;
  @Prop(edi = "BHT06")
  private ClaimOrEncounterIdentifierType  claimOrEncounterIdentifierType;
  @Prop(desc = "Patient control number", edi = "CLM01")
  private String                          patientControlNumber;
  @Prop(edi = "CLM02")
  private BigDecimal                      chargeAmount;
  @Prop(desc = "Place of service as a string constant (enum)", edi = "CLM05",
      tran = TransactionType.PROF)
  private PlaceOfServiceType              placeOfService;
  @Prop(edi = "CLM05-1", objType = ObjType.FACILITY,
      desc = "Place of service code for professional/dental claims or UB facility code for institutional claims")
  private CodeEntity                      facility;
  @Prop(edi = "CLM05-3", codeLookupQuery = "type=frequency_code")
  private String                          frequencyTypeCode;
  @Prop(edi = "CLM06", tran = TransactionType.PROF)
  private String                          providerSignatureIndicator;
  @Prop(edi = "CLM07")
  private String                          assignmentParticipationCode;
  @Prop(edi = "CLM08")
  private String                          assignmentCertificationIndicator;
  @Prop(edi = "CLM09")
  private String                          releaseOfInformationCode;
  @Prop(edi = "CLM20")
  private String                          delayReasonCode;
  @Prop(edi = "NM1", entityRole = EntityRole.BILLING_PROVIDER, objType = ObjType.PARTY)
  private OrgOrPerson                     billingProvider;
  @Prop(edi = "NM1", entityRole = EntityRole.SUBSCRIBER, objType = ObjType.SUBSCRIBER,
      desc = "The insured (subscriber)")
  private PatientSubscriber               subscriber;
  @Prop(edi = "NM1", entityRole = EntityRole.PATIENT, objType = ObjType.PARTY,
      desc = "Patient if different from the the insured (subscriber)")
  private PatientSubscriber               patient;
  @Prop(isDerived = true, tran = TransactionType.PROF,
      desc = "The earliest service date from service lines")
  private LocalDate                       serviceDateFrom;
  @Prop(isDerived = true, tran = TransactionType.PROF,
      desc = "The latest service date from service lines")
  private LocalDate                       serviceDateTo;
  @Prop(tran = TransactionType.INST, dateType = DateType.STATEMENT)
  private LocalDate                       statementDateFrom;
  @Prop(tran = TransactionType.INST, dateType = DateType.STATEMENT)
  private LocalDate                       statementDateTo;
  @Prop(tran = TransactionType.INST, dateType = DateType.DISCHARGE)
  private LocalTime                       dischargeTime;
  @Prop(tran = TransactionType.INST, dateType = DateType.ADMISSION)
  private LocalDateTime                   admissionDateAndHour;
  @Prop(edi = "CL101", tran = TransactionType.INST)
  private String                          admissionTypeCode;
  @Prop(edi = "CL102", tran = TransactionType.INST)
  private String                          admissionSourceCode;
  @Prop(edi = "CL103", tran = TransactionType.INST)
  private String                          patientStatusCode;
  @Prop(tran = TransactionType.PROF, dateType = DateType.ONSET_OF_CURRENT_ILLNESS)
  private LocalDate                       onsetOfCurrentIllnessOrInjuryDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.INITIAL_TREATMENT)
  private LocalDate                       initialTreatmentDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_SEEN)
  private LocalDate                       lastSeenDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.ACUTE_MANIFESTATION)
  private LocalDate                       acuteManifestationDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.ACCIDENT)
  private LocalDate                       accidentDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_MENSTRUAL_PERIOD)
  private LocalDate                       lastMenstrualPeriodDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_X_RAY)
  private LocalDate                       lastXRayDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.PRESCRIPTION,
      desc = "Hearing and vision prescription date")
  private LocalDate                       prescriptionDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.ASSUMED_CARE)
  private LocalDate                       assumedCareDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.RELINQUISHED_CARE)
  private LocalDate                       relinquishedCareDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.ADMISSION,
      desc = "Admission date for ambulance claims")
  private LocalDate                       admissionDate;
  @Prop(tran = TransactionType.PROF, dateType = DateType.DISCHARGE)
  private LocalDate                       dischargeDate;
  @Prop(tran = TransactionType.PROF, amtType = AmountType.PATIENT_PAID)
  private BigDecimal                      patientPaidAmount;
  @Prop(tran = TransactionType.INST, amtType = AmountType.PATIENT_RESP)
  private BigDecimal                      patientResponsibilityAmount;
  @Prop(refType = ReferenceType.SPECIAL_PAYMENT_REFERENCE_NUMBER)
  private String                          serviceAuthorizationExceptionCode;
  @Prop(refType = ReferenceType.REFERRAL_NUMBER)
  private String                          referralNumber;
  @Prop(refType = ReferenceType.PRIOR_AUTHORIZATION_NUMBER)
  private String                          priorAuthorizationNumber;
  @Prop(refType = ReferenceType.ORIGINAL_REFERENCE_NUMBER)
  private String                          payerClaimControlNumber;
  @Prop(refType = ReferenceType.CLAIM_NUMBER)
  private String                          clearinghouseTraceNumber;
  @Prop(refType = ReferenceType.REPRICED_REFERENCE_NUMBER)
  private String                          repricedReferenceNumber;
  @Prop(refType = ReferenceType.ADJUSTED_REPRICED_REFERENCE_NUMBER)
  private String                          adjustedRepricedReferenceNumber;
  @Prop(refType = ReferenceType.LOCATION_NUMBER, tran = TransactionType.INST)
  private String                          accidentState;
  @Prop(refType = ReferenceType.MEDICAL_RECORD_NUMBER)
  private String                          medicalRecordNumber;
  @Prop(refType = ReferenceType.PROJECT_CODE, tran = TransactionType.INST)
  private String                          demonstrationProjectIdentifier;
  @Prop(edi = "NTE02",
      desc = "Free-form comments or instructions. All notes segments are concatenated together into this field.")
  private String                          note;
  @Prop(edi = "NTE02", tran = TransactionType.INST)
  private String                          billingNote;
  @Prop(desc = "Principal diagnosis", tran = TransactionType.INST,
      diagType = DiagType.ICD_10_PRINCIPAL, objType = ObjType.INST_DIAG)
  private CodeEntity                      principalDiag;
  @Prop(desc = "Admitting diagnosis", tran = TransactionType.INST,
      diagType = DiagType.ICD_10_ADMITTING, objType = ObjType.DIAG)
  private CodeEntity                      admittingDiag;
  @Prop(tran = TransactionType.INST, diagType = DiagType.ICD_10_REASON_FOR_VISIT,
      objType = ObjType.DIAG)
  private List<CodeEntity>                reasonForVisitDiags;
  @Prop(tran = TransactionType.INST, diagType = DiagType.ICD_10_EXTERNAL_CAUSE_OF_INJURY,
      objType = ObjType.DIAG)
  private List<CodeEntity>                externalCauseOfInjuryDiags;
  @Prop(tran = TransactionType.INST, objType = ObjType.CODE)
  private CodeEntity                      drg;
  @Prop(tran = TransactionType.INST, diagType = DiagType.ICD_10, objType = ObjType.INST_DIAG)
  private List<CodeEntity>                otherDiags;
  @Prop(tran = TransactionType.PROF,
      diagType = {DiagType.ICD_10_PRINCIPAL, DiagType.ICD_10}, objType = ObjType.DIAG)
  private List<CodeEntity>                diags;
  @Prop(tran = TransactionType.INST, objType = ObjType.PROCEDURE_WITH_DATE,
      procType = {ProcType.ICD_10_PCS_PRINCIPAL, ProcType.ABC_PRINCIPAL})
  private CodeEntity                      principalProcedure;
  @Prop(tran = TransactionType.PROF, objType = ObjType.PROCEDURE_NO_MODS,
      procType = ProcType.HCPCS_PRINCIPAL)
  private CodeEntity                      anesthesiaProcedure;
  @Prop(tran = TransactionType.INST, objType = ObjType.PROCEDURE_WITH_DATE,
      procType = ProcType.ICD_10_PCS)
  private List<CodeEntity>                otherProcedures;
  @Prop(tran = TransactionType.INST, objType = ObjType.OCCURRENCE, ubType = UbCodeType.OCCURRENCE)
  private List<CodeEntity>                occurrences;
  @Prop(tran = TransactionType.INST, objType = ObjType.OCCURRENCE_SPAN,
      ubType = UbCodeType.OCCURRENCE_SPAN)
  private List<CodeEntity>                occurrenceSpans;
  @Prop(objType = ObjType.CONDITION, ubType = UbCodeType.CONDITION)
  private List<CodeEntity>                conditions;
  @Prop(tran = TransactionType.INST, objType = ObjType.VALUE_INFO, ubType = UbCodeType.VALUE)
  private List<CodeEntity>                valueInfos;
  @Prop(edi = "PWK", objType = ObjType.ATTACHMENT)
  private List<Attachment>                attachments;
  @Prop(tran = TransactionType.INST, entityRole = EntityRole.ATTENDING, objType = ObjType.PARTY)
  private OrgOrPerson                     attendingProvider;
  @Prop(tran = TransactionType.INST, entityRole = EntityRole.OPERATING, objType = ObjType.PARTY)
  private OrgOrPerson                     operatingPhysician;
  @Prop(tran = TransactionType.INST, entityRole = EntityRole.OTHER_OPERATING,
      objType = ObjType.PARTY)
  private OrgOrPerson                     otherOperatingPhysician;
  @Prop(entityRole = EntityRole.REFERRING, objType = ObjType.PARTY)
  private OrgOrPerson                     referringProvider;
  @Prop(entityRole = EntityRole.RENDERING, objType = ObjType.PARTY)
  private OrgOrPerson                     renderingProvider;
  @Prop(entityRole = EntityRole.SERVICE_FACILITY, objType = ObjType.PARTY)
  private OrgOrPerson                     serviceFacility;
  @Prop(tran = TransactionType.PROF, entityRole = EntityRole.SUPERVISING, objType = ObjType.PARTY)
  private OrgOrPerson                     supervisingProvider;
  @Prop(tran = TransactionType.PROF, entityRole = EntityRole.PICKUP_ADDRESS, objType = ObjType.PARTY)
  private OrgOrPerson                     ambulancePickUp;
  @Prop(tran = TransactionType.PROF, entityRole = EntityRole.DROP_OFF_LOCATION,
      objType = ObjType.PARTY)
  private OrgOrPerson                     ambulanceDropOff;
  private List<PatientSubscriber>         otherSubscribers;
  @Prop(desc = "Service line information", edi = {"SV1","SV2"},
      objType = ObjType.LINE)
  private List<ClaimLineCsv>              lines;

  /**
   * Construct a claim as a single object (hierarchy) from a claim and its service lines.
   */
  public ClaimCsv(Claim claim, TransactionType tranType) {
    if(claim.transaction() == null) {
      EdiTransaction t = new EdiTransaction();
      t.transactionType(tranType);
      claim.transaction(t);
    }
    if(claim.transaction().fileInfo() != null)
      fileName = claim.transaction().fileInfo().name();
    this.transactionType = tranType.ediCode();
    this.transactionControlNumber = claim.transaction().controlNumber();
    this.transactionSetPurposeCode = claim.transaction().purposeCode();
    this.originatorApplicationTransactionId = claim
        .transaction()
        .originatorApplicationTransactionId();
    this.transactionCreationDateTime = claim.transaction().getCreationDateTime();
    this.claimOrEncounterIdentifierType = claim.transaction().claimOrEncounterIdentifierType();
    this.patientControlNumber = claim.patientControlNumber();
    this.chargeAmount = claim.chargeAmount();
    this.placeOfService = claim.placeOfServiceType();
    this.facility = CsvUtils.prepCodeEnt(
        claim.facilityCode(),
        PrimaryCodeType.FACILITY_TYPE);
    this.frequencyTypeCode = CsvUtils.codeFromCodeEnt(claim.frequencyCode());
    this.providerSignatureIndicator = claim.providerSignatureIndicator();
    this.assignmentParticipationCode = claim.assignmentParticipationCode();
    this.assignmentCertificationIndicator = claim.assignmentCertificationIndicator();
    this.releaseOfInformationCode = claim.releaseOfInformationCode();
    this.delayReasonCode = claim.delayReasonCode();
    this.referralNumber = claim.referralNumber();
    this.billingProvider = CsvUtils.prepOrgOrPerson(claim.billingProvider(), EntityRole.BILLING_PROVIDER);
    this.subscriber = prepOptionalSub(claim.subscriber(), EntityRole.SUBSCRIBER);
    this.patient = prepOptionalSub(claim.patient(), EntityRole.PATIENT);
    this.otherSubscribers = new ArrayList<>();
    if(claim.otherSubscribers() == null || claim.otherSubscribers().isEmpty()) {
      PatientSubscriber otherSubscriber = prepOptionalSub(null, EntityRole.SUBSCRIBER);
      otherSubscriber.adjustments(CsvUtils.prepList(otherSubscriber.adjustments(), new Adjustment()));
      otherSubscribers.add(otherSubscriber);
    } else {
      for(PatientSubscriber otherSub : claim.otherSubscribers()) {
        PatientSubscriber otherSubscriber = prepOptionalSub(otherSub, EntityRole.SUBSCRIBER);
        otherSubscriber.adjustments(CsvUtils.prepList(otherSubscriber.adjustments(), new Adjustment()));
        otherSubscribers.add(otherSubscriber);
      }
    }
    this.serviceDateFrom = claim.serviceDateFrom();
    this.serviceDateTo = claim.serviceDateTo();
    this.statementDateFrom = claim.statementDateFrom();
    this.statementDateTo = claim.statementDateTo();
    this.dischargeTime = claim.dischargeTime();
    this.admissionDateAndHour = claim.admissionDateAndHour();
    this.admissionTypeCode = claim.admissionTypeCode();
    this.admissionSourceCode = claim.admissionSourceCode();
    this.patientStatusCode = claim.patientStatusCode();
    if(tranType == TransactionType.INST) {
      this.reasonForVisitDiags = CsvUtils.prepCodeEnts(
          claim.getDiagsByType(DiagType.ICD_10_REASON_FOR_VISIT),
          PrimaryCodeType.DIAGNOSIS);
      this.externalCauseOfInjuryDiags = CsvUtils.prepCodeEnts(
          claim.getDiagsByType(DiagType.ICD_10_EXTERNAL_CAUSE_OF_INJURY),
          PrimaryCodeType.DIAGNOSIS);
      this.drg = CsvUtils.prepCodeEnt(claim.drg(), PrimaryCodeType.UB_CODE);
      this.otherDiags = CsvUtils.prepCodeEnts(
          claim.getDiagsByType(DiagType.ICD_10),
          PrimaryCodeType.DIAGNOSIS);
      this.principalDiag = CsvUtils.prepCodeEnt(
          claim.getPrincipalDiagnosis(),
          PrimaryCodeType.DIAGNOSIS);
      this.admittingDiag = CsvUtils.prepCodeEnt(
          claim.getDiagByType(DiagType.ICD_10_ADMITTING),
          PrimaryCodeType.DIAGNOSIS);
      this.principalProcedure = CsvUtils.prepCodeEnt(
          claim.getProcByType(ProcType.ICD_10_PCS_PRINCIPAL),
          PrimaryCodeType.PROCEDURE);
      this.otherProcedures = CsvUtils.prepCodeEnts(
          claim.getProcsByType(ProcType.ICD_10_PCS),
          PrimaryCodeType.PROCEDURE);
      this.occurrences = CsvUtils.prepCodeEnts(claim.occurrences(), PrimaryCodeType.UB04_OCCURRENCE_CODE);
      this.occurrenceSpans = CsvUtils.prepCodeEnts(
          claim.occurrenceSpans(),
          PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE);
      this.valueInfos = CsvUtils.prepCodeEnts(claim.valueInfos(), PrimaryCodeType.UB04_VALUE_CODE);
    } else if(tranType == TransactionType.PROF) {
      this.diags = CsvUtils.prepCodeEnts(claim.diags(), PrimaryCodeType.DIAGNOSIS);
      this.anesthesiaProcedure = CsvUtils.prepCodeEnt(
          claim.getProcByType(ProcType.HCPCS_PRINCIPAL),
          PrimaryCodeType.PROCEDURE);
    }
    this.conditions = CsvUtils.prepCodeEnts(claim.conditions(), PrimaryCodeType.UB04_CONDITION_CODE);
    this.patientPaidAmount = claim.patientPaidAmount();
    this.patientResponsibilityAmount = claim.patientResponsibilityAmount();
    this.serviceAuthorizationExceptionCode = claim.serviceAuthorizationExceptionCode();
    this.lines = prepLines(claim.lines());
    this.referringProvider = CsvUtils.prepProvider(claim, EntityRole.REFERRING);
    this.renderingProvider = CsvUtils.prepProvider(claim, EntityRole.RENDERING);
    this.serviceFacility = CsvUtils.prepProvider(claim, EntityRole.SERVICE_FACILITY);
    this.supervisingProvider = CsvUtils.prepProvider(claim, EntityRole.SUPERVISING);
    this.ambulancePickUp = CsvUtils.prepProvider(claim, EntityRole.PICKUP_ADDRESS);
    this.ambulanceDropOff = CsvUtils.prepProvider(claim, EntityRole.DROP_OFF_LOCATION);
    this.attendingProvider = CsvUtils.prepProvider(claim, EntityRole.ATTENDING);
    this.operatingPhysician = CsvUtils.prepProvider(claim, EntityRole.OPERATING);
    this.otherOperatingPhysician = CsvUtils.prepProvider(claim, EntityRole.OTHER_OPERATING);
    this.onsetOfCurrentIllnessOrInjuryDate = claim.onsetOfCurrentIllnessOrInjuryDate();
    this.initialTreatmentDate = claim.initialTreatmentDate();
    this.lastSeenDate = claim.lastSeenDate();
    this.acuteManifestationDate = claim.acuteManifestationDate();
    this.accidentDate = claim.accidentDate();
    this.lastMenstrualPeriodDate = claim.lastMenstrualPeriodDate();
    this.lastXRayDate = claim.lastXRayDate();
    this.prescriptionDate = claim.prescriptionDate();
    this.assumedCareDate = claim.assumedCareDate();
    this.relinquishedCareDate = claim.relinquishedCareDate();
    this.admissionDate = claim.admissionDate();
    this.dischargeDate = claim.dischargeDate();
    this.priorAuthorizationNumber = claim.priorAuthorizationNumber();
    this.payerClaimControlNumber = claim.originalReferenceNumber();
    this.clearinghouseTraceNumber = claim.clearinghouseTraceNumber();
    this.repricedReferenceNumber = claim.repricedReferenceNumber();
    this.adjustedRepricedReferenceNumber = claim.adjustedRepricedReferenceNumber();
    this.accidentState = claim.accidentState();
    this.demonstrationProjectIdentifier = claim.demonstrationProjectIdentifier();
    this.medicalRecordNumber = claim.medicalRecordNumber();
    this.note = claim.claimNote();
    this.billingNote = claim.billingNote();
    this.attachments = CsvUtils.prepList(claim.attachments(), new Attachment());
  }

  private List<ClaimLineCsv> prepLines(List<ServiceLine> serviceLines) {
    List<ClaimLineCsv> lines;
    if(serviceLines == null || serviceLines.isEmpty()) {
      lines = CsvUtils.prepList(null, new ClaimLineCsv());
    } else {
      lines = new ArrayList<>();
      for(ServiceLine serviceLine : serviceLines) {
        lines.add(new ClaimLineCsv(serviceLine));
      }
    }
    return lines;
  }

  private PatientSubscriber prepOptionalSub(PatientSubscriber sub, EntityRole personRole) {
    if(sub == null) {
      sub = new PatientSubscriber();
    } else {
      sub = new PatientSubscriber(sub);
    }
    sub.person(CsvUtils.prepOrgOrPerson(sub.person(), personRole));
    sub.payer(CsvUtils.prepOrgOrPerson(sub.payer(), EntityRole.PAYER));
    return sub;
  }

  @Generated
  public ClaimCsv id(String id) {
    this.id = id;
    return this;
  }
}
