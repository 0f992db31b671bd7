/*
 * Copies one Payment, together with its transaction, parties, dates, amounts and service lines,
 * into a single flat bean for CSV output, with each field annotated by @Prop to record its EDI
 * element, description, entity role or object type. The constructor reads everything from the
 * Payment and its transaction, sends parties through CsvUtils.prepOrgOrPerson, code entities
 * through CsvUtils code helpers, and lists through CsvUtils.prepList with a blank element of the
 * list's type. Service lines become PaymentLineCsv objects through prepLines, and patient and
 * subscriber go through prepOptionalPatSub.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.parser.TransactionType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.ClaimStatus;
import hdi.model.payment.Payment;
import hdi.model.payment.PaymentMethodType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * FieldDefaults makes every field private, and field visibility ANY lets Jackson read and write
 * those fields without getters.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PaymentCsv {

  /**
   * The constructor never sets this. It is assigned afterwards through the fluent id(String)
   * setter.
   */
  @Prop(desc = "Unique payment identifier assigned by the converter", isDerived = true)
  @Accessors(fluent = true) @Setter
  String id;


  /**
   * Every instance gets the same fixed payment transaction code.
   */
  @Prop(edi = "ST01", desc = "Transaction set identifier code")
  final String transactionType = TransactionType.PAYMENT.ediCode();

  /**
   * Stays null when the transaction carries no fileInfo.
   */
  @Prop(desc = "Converted X12 EDI file name", isDerived = true)
  String fileName;

  @Prop(edi = "ST02", desc = "Transaction set control number")
  String transactionControlNumber;

  @Prop(edi = "CLP01", desc = "Identifier used to track a claim from creation by the health care provider through payment")
  String patientControlNumber;


  /**
   * Copied as the ClaimStatus value itself, not converted to a code string.
   */
  @Prop(edi = "CLP02")
  ClaimStatus claimStatus;

  @Prop(edi = "CLP03")
  BigDecimal chargeAmount;

  @Prop(edi = "CLP04")
  BigDecimal paymentAmount;

  @Prop(edi = "CLP05")
  BigDecimal patientResponsibilityAmount;

  @Prop(edi = "CLP06")
  String claimFilingIndicatorCode;

  @Prop(edi = "CLP07")
  String payerControlNumber;

  /**
   * Kept as a whole CodeEntity prepared with the FACILITY_TYPE code type, unlike frequencyTypeCode
   * and drgCode, which hold only the code string.
   */
  @Prop(edi = "CLP08", objType = ObjType.FACILITY, desc = "Place of service code (professional/dental) or UB facility code (institutional) from the original claim")
  CodeEntity facility;

  /**
   * Holds only the code extracted by CsvUtils.codeFromCodeEnt from the payment's frequency code
   * entity.
   */
  @Prop(edi = "CLP09", codeLookupQuery = "type=frequency_code")
  String frequencyTypeCode;

  /**
   * Taken from payment.drg() through CsvUtils.codeFromCodeEnt, so only the code string is stored.
   */
  @Prop(edi = "CLP11", desc = "Diagnosis-related group code. Institutional claims only.")
  String drgCode;

  @Prop(edi = "CLP12", desc = "Adjudicated DRG weight. Institutional claims only.")
  BigDecimal drgWeight;

  @Prop(edi = "CLP13", desc = "Adjudicated discharge fraction. Institutional claims only. This is a percentage expressed as decimal.")
  BigDecimal dischargeFraction;


  @Prop(edi = "BPR02")
  BigDecimal totalPaymentAmount;

  @Prop(edi = "BPR03")
  String creditOrDebitFlagCode;

  @Prop(edi = "BPR04")
  PaymentMethodType paymentMethodType;

  @Prop(edi = "BPR15")
  String receiverAccountNumber;

  @Prop(edi = "BPR16")
  LocalDate paymentDate;

  @Prop(edi = "TRN02")
  String checkOrEftTraceNumber;

  @Prop(edi = "TRN03", desc = "Payer identifier. This must be a '1' followed by the payer EIN. This field is also copied to the payerIdentifier field if it wasn't provided in N104.")
  String payerEin;

  @Prop(dateType = DateType.PRODUCTION)
  LocalDate productionDate;


  /**
   * Taken from payment.getTotalAdjustmentAmount() in the constructor rather than summed here.
   */
  @Prop(desc = "Sum total of all adjustments from all service lines", isDerived = true)
  BigDecimal totalAdjAmount;

  /**
   * Built by CsvUtils.prepList from payment.adjustments() with a blank Adjustment.
   */
  @Prop(edi = "CAS", objType = ObjType.ADJUSTMENT, desc = "Claim adjustments")
  final List<Adjustment> adjs;

  /**
   * Payer and payee are both final and both prepared through CsvUtils.prepOrgOrPerson, each with
   * its own role.
   */
  @Prop(edi = "N1", entityRole = EntityRole.PAYER, objType = ObjType.PARTY)
  final OrgOrPerson payer;

  @Prop(edi = "N1", entityRole = EntityRole.PAYEE, objType = ObjType.PARTY)
  final OrgOrPerson payee;

  /**
   * Not final, yet always assigned by the constructor through prepOptionalPatSub, so it is never
   * null after construction.
   */
  @Prop(entityRole = EntityRole.PATIENT, objType = ObjType.PARTY, desc = "The insured (subscriber) or patient from the original claim")
  OrgOrPerson patient;

  @Prop(entityRole = EntityRole.SUBSCRIBER, objType = ObjType.PARTY, desc = "The insured (subscriber) from the original claim if the insured is different from the patient")
  OrgOrPerson subscriber;

  /**
   * Filled from payment.correctedInsured() with the CORRECTED_INSURED role.
   */
  @Prop(entityRole = EntityRole.CORRECTED_INSURED, objType = ObjType.PARTY)
  //todo: not sure where <CLP / CT100 / INSURED INFORMATION  GROUP> should go
  OrgOrPerson correctedPatient;

  /**
   * The annotation names the SERVICE_PROVIDER role, while the constructor prepares this party with
   * EntityRole.RENDERING.
   */
  @Prop(entityRole = EntityRole.SERVICE_PROVIDER, objType = ObjType.PARTY)
  final OrgOrPerson serviceProvider;

  @Prop(entityRole = EntityRole.CROSSOVER_CARRIER, objType = ObjType.PARTY)
  final OrgOrPerson crossoverCarrier;

  /**
   * Shares the PAYER role with the payer field, and the constructor prepares both with
   * EntityRole.PAYER.
   */
  @Prop(entityRole = EntityRole.PAYER, objType = ObjType.PARTY, desc = "Corrected priority payer, meaning that current payer believes that another payer has priority for making a payment")
  final OrgOrPerson correctedPayer;

  @Prop(entityRole = EntityRole.OTHER_SUBSCRIBER, objType = ObjType.PARTY)
  final OrgOrPerson otherSubscriber;


  /**
   * Prepared by CsvUtils.prepReferenceList rather than the generic prepList used for amounts,
   * quantities and adjustments.
   */
  @Prop(edi = "REF", objType = ObjType.REF, desc = "Other claim-related identifications")
  List<Reference> otherClaimRelatedIds;


  /**
   * This and serviceDateTo are copied from Payment, not computed from the lines here.
   */
  @Prop(desc = "The earliest service date from service lines",
      isDerived = true)
  LocalDate serviceDateFrom;

  @Prop(desc = "The latest service date from service lines",
      isDerived = true)
  LocalDate serviceDateTo;

  @Prop(dateType = DateType.STATEMENT_PERIOD_START)
  LocalDate statementDateFrom;

  @Prop(dateType = DateType.STATEMENT_PERIOD_END)
  LocalDate statementDateTo;

  @Prop(dateType = DateType.EXPIRATION)
  LocalDate coverageExpirationDate;

  @Prop(dateType = DateType.RECEIVED)
  LocalDate claimReceivedDate;


  /**
   * Read from payment.getCoverageAmount(), not picked out of supplementalAmts here.
   */
  @Prop(amtType = AmountType.COVERAGE_AMOUNT, desc = "Coverage amount from the list of supplemental amounts")
  BigDecimal coverageAmount;

  @Prop(edi = "AMT", objType = ObjType.AMOUNT, desc = "Supplemental claim/payment amounts, such as coverage amount, discount amount, etc.")
  final List<Amount> supplementalAmts;

  @Prop(edi = "QTY", objType = ObjType.QUANTITY, desc = "Supplemental claim/payment quantities")
  final List<Quantity> supplementalQties;


  /**
   * Filled by prepLines, which yields one PaymentLineCsv per service line in the payment's order.
   */
  @Prop(edi = "SVC", objType = ObjType.LINE, desc = "Service payment information")
  List<PaymentLineCsv> lines;


  /**
   * Builds from a blank Payment. The constructor below requires payment.transaction() to be
   * non-null, since only its fileInfo is null-checked.
   */
  public PaymentCsv() {
    // A new Payment is passed straight to the main constructor, so every field is derived from
    // that blank payment.
    this(new Payment());
  }

  /**
   * Every final field is assigned here. Nested parties, codes and lists go through CsvUtils
   * helpers.
   */
  public PaymentCsv(Payment payment) {
    // Only fileInfo is null-checked; the transaction itself is dereferenced without a check here
    // and on the lines below.
    if (payment.transaction().fileInfo() != null)
      fileName = payment.transaction().fileInfo().name();
    transactionControlNumber = payment.transaction().controlNumber();
    payerControlNumber = payment.payerControlNumber();
    claimStatus = payment.claimStatus();
    chargeAmount = payment.chargeAmount();
    paymentAmount = payment.paymentAmount();
    patientResponsibilityAmount = payment.patientResponsibilityAmount();
    claimFilingIndicatorCode = payment.claimFilingIndicatorCode();
    patientControlNumber = payment.patientControlNumber();
    // The frequency code entity is reduced to its code string.
    frequencyTypeCode = CsvUtils.codeFromCodeEnt(payment.frequencyCode());
    // The facility code is tagged with the FACILITY_TYPE primary code type before it is stored.
    facility = CsvUtils.prepCodeEnt(payment.facilityCode(), PrimaryCodeType.FACILITY_TYPE);
    drgCode = CsvUtils.codeFromCodeEnt(payment.drg());
    drgWeight = payment.drgWeight();
    dischargeFraction = payment.dischargeFraction();
    totalPaymentAmount = payment.transaction().totalPaymentAmount();
    creditOrDebitFlagCode = payment.transaction().creditOrDebitFlagCode();
    paymentMethodType = payment.transaction().paymentMethodType();
    receiverAccountNumber = payment.transaction().receiverAccountNumber();
    paymentDate = payment.transaction().paymentDate();
    checkOrEftTraceNumber = payment.transaction().checkOrEftTraceNumber();
    // The transaction's payer identifier (TRN03) is stored as payerEin.
    payerEin = payment.transaction().payerIdentifier();
    productionDate = payment.transaction().productionDate();
    payer = CsvUtils.prepOrgOrPerson(payment.payer(), EntityRole.PAYER);
    payee = CsvUtils.prepOrgOrPerson(payment.payee(), EntityRole.PAYEE);
    // The service provider is prepared with the RENDERING role, not the SERVICE_PROVIDER role
    // named in the field's annotation.
    serviceProvider = CsvUtils.prepOrgOrPerson(payment.serviceProvider(), EntityRole.RENDERING);
    crossoverCarrier = CsvUtils.prepOrgOrPerson(payment.crossoverCarrier(), EntityRole.CROSSOVER_CARRIER);
    correctedPayer = CsvUtils.prepOrgOrPerson(payment.correctedPayer(), EntityRole.PAYER);
    otherSubscriber = CsvUtils.prepOrgOrPerson(payment.otherSubscriber(), EntityRole.OTHER_SUBSCRIBER);
    // Patient and subscriber go through prepOptionalPatSub, so they are never null, even when the
    // claim lacks that party.
    patient = prepOptionalPatSub(payment.patient(), EntityRole.PATIENT);
    subscriber = prepOptionalPatSub(payment.subscriber(), EntityRole.SUBSCRIBER);
    // The corrected insured party goes through CsvUtils.prepOrgOrPerson, not prepOptionalPatSub.
    correctedPatient = CsvUtils.prepOrgOrPerson(payment.correctedInsured(), EntityRole.CORRECTED_INSURED);
    lines = prepLines(payment.lines());
    otherClaimRelatedIds = CsvUtils.prepReferenceList(payment.otherClaimRelatedIds());

    // Service and statement dates are copied from the payment unchanged.
    serviceDateFrom = payment.serviceDateFrom();
    serviceDateTo = payment.serviceDateTo();
    statementDateFrom = payment.statementDateFrom();
    statementDateTo = payment.statementDateTo();
    coverageExpirationDate = payment.coverageExpirationDate();
    claimReceivedDate = payment.claimReceivedDate();
    coverageAmount = payment.getCoverageAmount();
    // Each list helper receives a blank element of its type along with the source list.
    supplementalAmts = CsvUtils.prepList(payment.supplementalAmounts(), new Amount());
    supplementalQties = CsvUtils.prepList(payment.supplementalQuantities(), new Quantity());
    // The total adjustment amount is taken from the payment before the adjustment list itself is
    // prepared.
    totalAdjAmount = payment.getTotalAdjustmentAmount();
    adjs = CsvUtils.prepList(payment.adjustments(), new Adjustment());
  }


  /**
   * Null and empty input are handled alike and pass only a blank PaymentLineCsv to
   * CsvUtils.prepList. Otherwise each service line yields one PaymentLineCsv, in the same order.
   */
  private List<PaymentLineCsv> prepLines(List<ServiceLine> serviceLines) {
    List<PaymentLineCsv> lines;
    // A null list and an empty list both take this branch, so neither reaches the loop.
    if (serviceLines == null || serviceLines.isEmpty())
      lines = CsvUtils.prepList(null, new PaymentLineCsv());
    else {
      // A fresh list receives one PaymentLineCsv per service line, so two service lines give two
      // entries in the same order.
      lines = new ArrayList<>();
      for (ServiceLine serviceLine : serviceLines) {
        lines.add(new PaymentLineCsv(serviceLine));
      }
    }
    return lines;
  }

  /**
   * Never returns null. A missing record, or a record without a person, yields a new empty
   * OrgOrPerson.
   */
  private OrgOrPerson prepOptionalPatSub(PatientSubscriber patientSubscriber, EntityRole entityRole) {
    OrgOrPerson person;
    // Both a missing PatientSubscriber and one whose person() is null fall back to an empty
    // OrgOrPerson.
    if (patientSubscriber == null || patientSubscriber.person() == null) {
      person = new OrgOrPerson();
    } else {
      // The record's own person object is returned, so the role argument is not applied on this
      // path.
      person = patientSubscriber.person();
    }
    return person;
  }

}
