package hdi.model;

import static lombok.AccessLevel.PRIVATE;

import hdi.edi.parser.TransactionType;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Groups places of service. Professional, dental and payment codes are the CMS place-of-service
 * codes (CLM05-1 of 837P/837D, SV105, CLP08 of professional payments); institutional codes are the
 * UB-04 facility type codes, the first two digits of the type of bill (CLM05-1 of 837I). Every
 * CMS code belongs to one group; a code that is in no list gives OTHER.
 */
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Accessors(fluent = true)
@AllArgsConstructor
public enum PlaceOfServiceType {
    PHARMACY("Pharmacy", "01", ""),
    TELEHEALTH("Telehealth", "02,10", ""),
    // school, homeless shelter, prison/correctional facility, mobile unit, place of employment,
    // outreach site/street, mass immunization center
    COMMUNITY("Community setting", "03,04,09,15,18,27,60", ""),
    // Indian Health Service and Tribal 638 facilities, military treatment facility
    GOVERNMENT_FACILITY("Indian Health Service, tribal or military facility", "05,06,07,08,26", ""),
    OFFICE("Office", "11", ""),
    // home, assisted living facility, group home, temporary lodging; home health agency bills
    HOME("Home", "12,13,14,16", "32,33,34"),
    // walk-in retail health clinic, urgent care facility
    URGENT_CARE("Urgent care", "17,20", ""),
    // hospital outpatient, religious nonmedical outpatient, critical access hospital
    OUTPATIENT_HOSPITAL("Outpatient hospital", "19,22", "13,43,85"),
    // hospital inpatient (Part A, Part B), swing beds, religious nonmedical inpatient
    INPATIENT_HOSPITAL("Inpatient hospital", "21", "11,12,18,41"),
    // emergency room, freestanding emergency medical facility
    EMERGENCY_ROOM("Emergency room", "23", "78"),
    AMBULATORY_SURGICAL_CENTER("Ambulatory surgical center", "24", "83"),
    BIRTHING_CENTER("Birthing center", "25", "84"),
    // inpatient Part A, inpatient Part B, outpatient, swing beds
    SKILLED_NURSING_FACILITY("Skilled nursing facility", "31", "21,22,23,28"),
    // nursing facility, custodial care facility, ICF for individuals with intellectual
    // disabilities; intermediate care levels I and II, residential facility
    NURSING_FACILITY("Nursing facility", "32,33,54", "65,66,86"),
    // non-hospital based, hospital based
    HOSPICE("Hospice", "34", "81,82"),
    AMBULANCE("Ambulance", "41,42", ""),
    // independent clinic, FQHC, PACE center, public health clinic, rural health clinic
    CLINIC("Clinic", "49,50,66,71,72", "71,73,77,79"),
    // inpatient psychiatric, partial hospitalization, community mental health center,
    // residential and non-residential substance use and opioid treatment, psychiatric residential
    PSYCHIATRIC_FACILITY("Psychiatric or substance use facility", "51,52,53,55,56,57,58", "76"),
    // comprehensive inpatient and outpatient rehabilitation facility
    REHABILITATION_FACILITY("Rehabilitation facility", "61,62", "74,75"),
    DIALYSIS_FACILITY("End-stage renal disease facility", "65", "72"),
    // independent laboratory; hospital other Part B (referenced laboratory)
    LABORATORY("Laboratory", "81", "14"),
    OTHER("Other place of service", "99", "89");

    String description;
    /**
     * Comma-separated CMS place-of-service codes.
     */
    String profCodes;
    /**
     * Comma-separated UB-04 facility type codes.
     */
    String instCodes;

    private static final Map<String, PlaceOfServiceType> BY_PROF_CODE = new HashMap<>();
    private static final Map<String, PlaceOfServiceType> BY_INST_CODE = new HashMap<>();

    static {
        for (PlaceOfServiceType v : values()) {
            for (String code : StringUtils.split(v.profCodes, ',')) {
                BY_PROF_CODE.put(code, v);
            }
            for (String code : StringUtils.split(v.instCodes, ',')) {
                BY_INST_CODE.put(code, v);
            }
        }
    }

    /**
     * Strips the code; blank gives null and a single digit is padded to two ("1" gives "01").
     */
    public static String cleanupCode(String code) {
        code = StringUtils.strip(code);
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        if (code.length() == 1 && Character.isDigit(code.charAt(0))) {
            code = "0" + code;
        }
        return code;
    }

    /**
     * Institutional transactions look the code up among the facility type codes, all others among
     * the CMS place-of-service codes. A blank code gives null, an unknown one OTHER.
     */
    public static PlaceOfServiceType fromCode(TransactionType tranType, String code) {
        code = cleanupCode(code);
        if (code == null) {
            return null;
        }
        Map<String, PlaceOfServiceType> byCode = tranType == TransactionType.INST ? BY_INST_CODE : BY_PROF_CODE;
        return byCode.getOrDefault(code, OTHER);
    }
}
