package hdi.model.orgperson;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.X12CodeTypeEnt;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 Entity Identifier Code; used in the NM1 segment and others
 */
@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
@Slf4j
public enum EntityRole implements EdiQualifier {
    /**
     * fromEdi returns the first constant in declaration order whose code matches. Where constants
     * share a code, reordering them changes what a code resolves to.
     */
    PAYEE("PE", "Payee", false, "Payee"),

    /**
     * AKA Insured or Subscriber
     */
    INSURED_SUBSCRIBER("IL", "Insured Subscriber", false, "Ins. Subs"),

    PAYER("PR", "Payer", false, "Payer"),

    /**
     * an individual patient
     */
    PATIENT("QC", "Patient", false, "Patient"),

    /**
     * info collected for specific dependant
     */
    DEPENDENT("03", "Dependent", false, "Dependent"),

    /**
     * Entity designated as correct insured or patient after adjudication
     */
    CORRECTED_INSURED("74", "Corrected Insured or Patient", false, "Corrected Insured"),

    /**
     * data interchange
     */
    RECEIVER("40", "Receiver", false, "Receiver"),

    /**
     * data interchange
     */
    SUBMITTER("41", "Submitter", false, "Submitter"),

    /**
     * subscriber
     */
    SUBSCRIBER("44", "Subscriber", false, "Subs"),

    /**
     * Contrast to {@link EntityRole#INSURED_SUBSCRIBER}; insured on a different policy
     */
    OTHER_SUBSCRIBER("GB", "Other Subscriber", false, "Subs"),

    /**
     * Provider to which or to whom payment is to be sent
     */
    PAY_TO_PROVIDER("87", "Pay to Provider", true, "Pay to Provider"),

    /**
     * Provider / entity submitting claim
     */
    BILLING_PROVIDER("85", "Billing Provider", true, "Bill"),

    /**
     * provider that actually rendered the service
     */
    RENDERING("82", "Rendering Provider", true, "Rend"),

    SUPERVISING("DQ", "Supervising Provider", true, "Super"),

    /**
     * supplier that a billing provider has engaged to provide the services furnished to the patient under agreement
     */
    PURCHASE_SERVICE("QB", "Purchased Service Provider", true, "Purch. Serv"),

    /**
     * provider of ordered service
     */
    ORDERING("DK", "Ordering Provider", true, "Ord"),

    /**
     * provider of service initiation or referral
     */
    REFERRING("DN", "Referring Provider", true, "Ref"),

    /**
     * referring provider who has primary responsibility for patient
     */
    PRIMARY_CARE("P3", "Primary Care Referring Provider", true, "PCP Ref"),

    /**
     * Service Facility
     */
    SERVICE_FACILITY("77", "Service Facility", true, "Fac"),

    /**
     * Service Provider
     */
    SERVICE_PROVIDER("SJ", "Service Provider", true, "Svc Provider"),

    /**
     * Facility
     */
    FACILITY("FA", "Facility", true, "Fac"),

    /**
     * Clinic
     */
    CLINIC("G3", "Clinic", true, "Clinic"),

    /**
     * Shares "QB" with PURCHASE_SERVICE, which is declared earlier. fromEdi("QB") therefore never
     * returns this constant.
     */
    PURCHASED("QB", "Purchased Care Provider", true, "Purch. Care"),

    /**
     * Attending Provider
     */
    ATTENDING("71", "Attending Provider", true, "Att"),

    /**
     * Operating Physician
     */
    OPERATING("72", "Operating Provider", true, "Oper"),

    /**
     * Other Physician
     */
    OTHER_PHYSICIAN("73", "Other Physician", true, "Other"),

    /**
     * Other Operating Physician
     */
    OTHER_OPERATING("ZZ", "Other Operating Provider", true, "Oth"),

    /**
     * Assistant Surgeon
     */
    ASSISTANT_SURGEON("DD", "Assistant Surgeon Provider", true, "Surg"),

    /**
     * Ambulance pickup address
     */
    PICKUP_ADDRESS("PW", "Pickup Address", true, "Pickup Addr"),

    /**
     * Ambulance drop-off location
     */
    DROP_OFF_LOCATION("45", "Drop-off Location", true, "Drop-off"),

    /**
     * Admitting Physician
     */
    ADMITTING_PHYSICIAN("D0", "Admitting Physician", true, "Admitting"),

    /**
     * Admitting Service
     */
    ADMITTING_SERVICES("AAJ", "Admitting Services", true, "Admitting"),

    /**
     * Used for crossover claims.
     */
    CROSSOVER_CARRIER("TT", "Crossover Carrier", false, "Crossover"),

    /**
     * Generic provider
     */
    PROVIDER("1P", "Provider", true, "Provider"),


    UTILIZATION_MANAGEMENT_ORGANIZATION("X3", "Utilization Management Organization", false, "Utilization Management Organization"),

    EMPLOYEE_NAME("EY", "Employee Name", false, "Employee Name"),

    CLEARINGHOUSE("AY", "Clearinghouse", false, "Clearinghouse"),

    PATIENT_FACILITY("P0", "Patient Facility", true, "Patient Facility"),

    PREPARER("P1", "Preparer", false, "Preparer"),

    PRIMARY_INSURED("P2", "Primary Insured", false, "Primary Insured"),

    PRIOR_INSURANCE_CARRIER("P4", "Prior Insurance Carrier", false, "Prior Insurance Carrier"),

    PRIOR_INCORRECT_INSURED("70", "Prior Incorrect Insured", false, "Prior Incorrect Insured"),

    EDUCATIONAL_INSTITUTION("M8", "Educational Institution", false, "Educational Institution"),

    PLAN_SPONSOR("P5", "Plan Sponsor", false, "Plan Sponsor"),

    INSURER("IN", "Insurer", false, "Insurer"),

    IN_PATIENT_PHARMACY("IQ", "In-patient Pharmacy", true, "In-patient Pharmacy"),

    SELF_INSURED("IR", "Self Insured", true, "Self Insured"),

    SHIP_TO("ST", "Ship To", false, "Ship To"),

    SHIP_SF("SF", "Ship From", false, "Ship From"),

    REMIT_TO("RI", "Remit To", false, "Remit To"),

    /**
     * From here on the short description is null, so veryShortDesc() falls back to desc.
     */
    BROKER("BR", "Broker", false, null),

    BILL_AND_SHIP_TO("BS", "Bill and Ship To", false, null),

    BILL_TO_PARTY("BT", "Bill To Party", false, null),

    MESSAGE_FROM("FR", "Message From", false, null),

    SELLING_PARTY("SE", "Selling Party", false, null),

    SHIPPER("SH", "Shipper", false, null),

    BUYING_PARTY("BY", "Buying Party", false, null),

    /**
     * fromEdi never returns this constant, because OTHER_OPERATING already matches "ZZ".
     */
    NONE("ZZ", "None", false, null);

    private final String ediValue;
    private final String desc;
    /**
     * true for provider, facility and location roles. This does not depend on the code.
     */
    private final boolean isProvider;
    /**
     * null if same as "desc"
     */
    private final String shortDesc;
    // Sub-type used in CodeEntity for entity role
    private static final EdiQualifier SUBTYPE_FOR_CODE_ENT =
            new X12CodeTypeEnt(PrimaryCodeType.X12_ENTITY_IDENTIFIER_CODE.name(), "X12 Entity Identifier Code");

    /**
     * Matching ignores case, so "qc" gives PATIENT. Null or unknown codes return null and are only
     * logged at debug level, so callers must handle null.
     */
    public static EntityRole fromEdi(String ediCode) {
        for (EntityRole v : values())
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        log.debug("Unknown Entity Role type; EDI code: {}", ediCode);
        return null;
    }

    /**
     * Compares by identity. With no arguments it returns false.
     */
    public boolean oneOf(EntityRole... roles) {
        for (EntityRole role : roles)
            if (role == this) {
                return true;
            }
        return false;
    }

    /**
     * very short desc
     *
     * @return shortDesc if not null, else desc
     */
    public String veryShortDesc() {
        String desc = shortDesc;
        if (shortDesc == null) {
            desc = this.desc;
        }
        return desc;
    }

    @Override
    public String shortDesc() {
        return shortDesc;
    }

    @Override
    public CodeEntity toCodeEntity() {
        // Constants that share a code produce code entities with the same code value. Only
        // enumName tells them apart.
        CodeEntity codeEnt = new CodeEntity(PrimaryCodeType.X12_ENTITY_IDENTIFIER_CODE, SUBTYPE_FOR_CODE_ENT, ediValue);
        codeEnt.desc(desc);
        // Passes the raw field, which may be null, instead of the fallback from veryShortDesc().
        codeEnt.shortDesc(shortDesc);
        codeEnt.enumName(this.name());
        return codeEnt;
    }

    @Override
    public String ediEltId() {
        // Always returns "NM1", even though roles also appear in other segments.
        return "NM1";
    }
}
