package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.TransactionType;
import hdi.model.Attachment;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.Generated;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClaimLineCsv {
    @Prop(refType = ReferenceType.PROVIDER_CONTROL_NUMBER)
    private String controlNumber;
    @Prop(edi = "SV201", tran = TransactionType.INST, objType = ObjType.REV_CODE)
    private CodeEntity revenueCode;
    @Prop(edi = {"SV101","SV202"}, objType = ObjType.PROCEDURE, procType = {ProcType.HCPCS, ProcType.ADA, ProcType.ABC,
            ProcType.HIEC})
    private CodeEntity procedure;
    @Prop(edi = {"SV102","SV203"})
    private BigDecimal chargeAmount;
    @Prop(edi = {"SV103","SV204"})
    private UnitType unitType;
    @Prop(edi = {"SV104","SV205"})
    private BigDecimal unitCount;

    @Prop(edi = "SV105", tran = TransactionType.PROF)
    private PlaceOfServiceType placeOfService;

    @Prop(edi = "SV105", tran = TransactionType.PROF)
    private String placeOfServiceCode;

    @Prop(edi = "SV207", tran = TransactionType.INST)
    private BigDecimal nonCoveredAmount;

    @Prop(edi = "SV107", tran = TransactionType.PROF)
    private List<Integer> diagPointers;

    @Prop(edi = "SV109", tran = TransactionType.PROF)
    private String emergencyIndicator;
    @Prop(edi = "SV111", tran = TransactionType.PROF)
    private String epsdtIndicator;
    @Prop(edi = "SV112", tran = TransactionType.PROF)
    private String familyPlanningIndicator;
    @Prop(edi = "SV115", tran = TransactionType.PROF)
    private String copayStatusCode;

    @Prop(masterClass = PaymentLineCsv.class)
    private LocalDate serviceDateFrom;
    @Prop(masterClass = PaymentLineCsv.class)
    private LocalDate serviceDateTo;

    @Prop(tran = TransactionType.PROF, dateType = DateType.PRESCRIPTION)
    private LocalDate prescriptionDate;
    @Prop(tran = TransactionType.PROF, dateType = DateType.BEGIN_THERAPY)
    private LocalDate beginTherapyDate;
    @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_SEEN)
    private LocalDate lastSeenDate;
    @Prop(tran = TransactionType.PROF, dateType = {DateType.HEMOGLOBIN_TEST, DateType.CREATINE_TEST})
    private LocalDate testPerformedDate;
    @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_X_RAY)
    private LocalDate lastXRayDate;
    @Prop(tran = TransactionType.PROF, dateType = DateType.INITIAL_TREATMENT)
    private LocalDate initialTreatmentDate;

    @Prop(refType = ReferenceType.PRIOR_AUTHORIZATION_NUMBER, tran = TransactionType.PROF)
    private String priorAuthorization;
    @Prop(refType = ReferenceType.REFERRAL_NUMBER, tran = TransactionType.PROF)
    private String referralNumber;
    @Prop(refType = ReferenceType.REPRICED_LINE_REFERENCE_NUMBER)
    private String repricedReferenceNumber;
    @Prop(refType = ReferenceType.ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER)
    private String adjustedRepricedReferenceNumber;
    @Prop(tran = TransactionType.INST, amtType = AmountType.SERVICE_TAX)
    private BigDecimal serviceTaxAmount;
    @Prop(tran = TransactionType.INST, amtType = AmountType.MISC_TAX)
    private BigDecimal facilityTaxAmount;

    @Prop(tran = TransactionType.PROF, masterClass = ClaimCsv.class)
    private String note;
    @Prop(edi = "NTE02")
    private String thirdPartyNote;

    @Prop(edi = "LIN03", objType = ObjType.DRUG)
    private CodeEntity drug;
    @Prop(edi = "CTP04")
    private BigDecimal drugQuantity;
    @Prop(edi = "CTP05-1")
    private UnitType drugUnitType;
    @Prop(refType = ReferenceType.PHARMACY_PRESCRIPTION_NUMBER)
    private String prescriptionNumber;

    @Prop(edi = "PWK", objType = ObjType.ATTACHMENT)
    private List<Attachment> attachments;

    @Prop(tran = TransactionType.INST, masterClass = ClaimCsv.class)
    private OrgOrPerson operatingPhysician;
    @Prop(tran = TransactionType.INST, masterClass = ClaimCsv.class)
    private OrgOrPerson otherOperatingPhysician;
    @Prop(masterClass = ClaimCsv.class)
    private OrgOrPerson renderingProvider;
    @Prop(tran = TransactionType.PROF, entityRole = EntityRole.PURCHASE_SERVICE, objType = ObjType.PARTY)
    private OrgOrPerson purchasedServiceProvider;
    @Prop(tran = TransactionType.PROF, masterClass = ClaimCsv.class)
    private OrgOrPerson serviceFacility;
    @Prop(tran = TransactionType.PROF, masterClass = ClaimCsv.class)
    private OrgOrPerson supervisingProvider;
    @Prop(masterClass = ClaimCsv.class)
    private OrgOrPerson referringProvider;
    @Prop(tran = TransactionType.PROF, entityRole = EntityRole.ORDERING, objType = ObjType.PARTY)
    private OrgOrPerson orderingProvider;
    @Prop(tran = TransactionType.PROF, masterClass = ClaimCsv.class)
    private OrgOrPerson ambulancePickUp;
    @Prop(tran = TransactionType.PROF, masterClass = ClaimCsv.class)
    private OrgOrPerson ambulanceDropOff;

    public ClaimLineCsv() {
        this(new ServiceLine());
    }

    public ClaimLineCsv(ServiceLine line) {
        chargeAmount = line.chargeAmount();
        unitCount = line.unitCount();
        unitType = line.unitType();
        placeOfService = line.placeOfServiceType();
        placeOfServiceCode = line.placeOfServiceCode();
        emergencyIndicator = line.emergencyIndicator();
        epsdtIndicator = line.epsdtIndicator();
        familyPlanningIndicator = line.familyPlanningIndicator();
        copayStatusCode = line.copayStatusCode();
        serviceDateFrom = line.serviceDateFrom();
        serviceDateTo = line.serviceDateTo();
        prescriptionDate = line.prescriptionDate();
        beginTherapyDate = line.beginTherapyDate();
        lastSeenDate = line.lastSeenDate();
        lastXRayDate = line.lastXRayDate();
        initialTreatmentDate = line.initialTreatmentDate();
        testPerformedDate = line.testPerformedDate();
        revenueCode = CsvUtils.prepCodeEnt(line.revenueCode(), PrimaryCodeType.UB04_REVENUE_CODE);
        procedure = CsvUtils.prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);
        controlNumber = line.sourceLineId();
        drug = CsvUtils.prepCodeEnt(line.drug(), PrimaryCodeType.DRUG);
        drugQuantity = line.drugQuantity();
        drugUnitType = line.drugUnitType();
        prescriptionNumber = line.prescriptionNumber();

        operatingPhysician = CsvUtils.prepProvider(line, EntityRole.OPERATING);
        otherOperatingPhysician = CsvUtils.prepProvider(line, EntityRole.OTHER_OPERATING);
        renderingProvider = CsvUtils.prepProvider(line, EntityRole.RENDERING);
        purchasedServiceProvider = CsvUtils.prepProvider(line, EntityRole.PURCHASE_SERVICE);
        serviceFacility = CsvUtils.prepProvider(line, EntityRole.SERVICE_FACILITY);
        supervisingProvider = CsvUtils.prepProvider(line, EntityRole.SUPERVISING);
        referringProvider = CsvUtils.prepProvider(line,EntityRole.REFERRING);
        orderingProvider = CsvUtils.prepProvider(line, EntityRole.ORDERING);
        ambulancePickUp = CsvUtils.prepProvider(line, EntityRole.PICKUP_ADDRESS);
        ambulanceDropOff = CsvUtils.prepProvider(line, EntityRole.DROP_OFF_LOCATION);
        diagPointers = CsvUtils.prepList(line.diagPointers(), null);
        nonCoveredAmount = line.nonCoveredAmount();
        priorAuthorization = line.priorAuthorization();
        referralNumber = line.referralNumber();
        repricedReferenceNumber = line.repricedReferenceNumber();
        adjustedRepricedReferenceNumber = line.adjustedRepricedReferenceNumber();
        serviceTaxAmount = line.serviceTaxAmount();
        facilityTaxAmount = line.facilityTaxAmount();
        note = line.lineNote();
        thirdPartyNote = line.thirdPartyNote();
        attachments = CsvUtils.prepList(line.attachments(), new Attachment());
    }

    @Override
    @Generated
    public String toString() {
        return "ClaimLineCsv(controlNumber=" + controlNumber + ", revenueCode=" + revenueCode + ", procedure="
                + procedure + ", chargeAmount=" + chargeAmount + ", unitType=" + unitType + ", unitCount=" + unitCount
                + ", placeOfService=" + placeOfService + ", placeOfServiceCode=" + placeOfServiceCode
                + ", nonCoveredAmount=" + nonCoveredAmount + ", diagPointers=" + diagPointers + ", emergencyIndicator="
                + emergencyIndicator + ", epsdtIndicator=" + epsdtIndicator + ", familyPlanningIndicator="
                + familyPlanningIndicator + ", copayStatusCode=" + copayStatusCode + ", serviceDateFrom="
                + serviceDateFrom + ", serviceDateTo=" + serviceDateTo + ", prescriptionDate=" + prescriptionDate
                + ", beginTherapyDate=" + beginTherapyDate + ", lastSeenDate=" + lastSeenDate + ", testPerformedDate="
                + testPerformedDate + ", lastXRayDate=" + lastXRayDate + ", initialTreatmentDate="
                + initialTreatmentDate + ", priorAuthorization=" + priorAuthorization + ", referralNumber="
                + referralNumber + ", repricedReferenceNumber=" + repricedReferenceNumber
                + ", adjustedRepricedReferenceNumber=" + adjustedRepricedReferenceNumber + ", serviceTaxAmount="
                + serviceTaxAmount + ", facilityTaxAmount=" + facilityTaxAmount + ", note=" + note + ", thirdPartyNote="
                + thirdPartyNote + ", drug=" + drug + ", drugQuantity=" + drugQuantity + ", drugUnitType="
                + drugUnitType + ", prescriptionNumber=" + prescriptionNumber + ", attachments=" + attachments
                + ", operatingPhysician=" + operatingPhysician + ", otherOperatingPhysician=" + otherOperatingPhysician
                + ", renderingProvider=" + renderingProvider + ", purchasedServiceProvider=" + purchasedServiceProvider
                + ", serviceFacility=" + serviceFacility + ", supervisingProvider=" + supervisingProvider
                + ", referringProvider=" + referringProvider + ", orderingProvider=" + orderingProvider
                + ", ambulancePickUp=" + ambulancePickUp + ", ambulanceDropOff=" + ambulanceDropOff + ")";
    }
}
