package hdi.edi.parser;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Constant names double as the segment tags. fromTag matches on them, and IsaParser takes the
 * element separator from the character after ISA's name, so renaming a constant changes parsing.
 */
public enum SegmentType {

    // --- Billing

    // Institutional 837I
    ISA,    // Interchange control header
    AMT,    // Patient Amount Paid or Amount Due
    BHT,    // Beginning of Hierarchical Transaction
    CAS,    // Claim Adjustment
    CLM,    // Claim information
    CLP,    // Claim Payment information to apply
    CN1,    // Contract Information
    CTP,           /* Claim Drug level*/
    DMG,    // Demographic information
    DN1,    // Orthodontic Total Months
    DN2,    // Orthodontic Service Tracking
    DTP,    // Date or Time or Period
    GS,     // functional group header
    HCP,    // Claim Pricing / Repricing information
    HI,     /* Diagnosis */
    HL,     // Hierarchical level
    K3,     // Dental Service Provider Information
    LIN,           /* LINE ITEM IDENTIFICATION 835 */
    LX,     // SERVICE LINE NUMBER
    N3,     // Billing Provider address
    N4,     // Billing provider city state and zip
    NM1,    // Source of Payment Typically Insurance Co.
    N1,
    NTE,    // Patient Info | Source of Payment Typically Insurance Co.
    PAT,    // Patient Employment status
    PRV,    // Provider Information
    QTY,           /* QUANTITY */
    REF,    // Payer Name | Reference (Payer Claim Control Number) | Reference Identification
    SBR,    // Subscriber | Other subscriber
    SE,     // Transaction Set Trailer
    ST,     // Transaction Set Header
    SV1,    // Professional service
    SV2,    // Institutional dental services
    SV3,     /* Service Payments */
    SVC,           /* SERVICE PAYMENT INFORMATION */
    SVD,     /* LINE ADJUDICATION INFORMATION */
    TOO,    // Tooth Information

    // 835
    CL1,
    OI,
    MIA,
    MOA,
    PWK,
    PER,
    DTM,

    // 834
    FRM,
    CRC,
    CR1,
    CR2,
    LQ,

    // Other
    BPR,
    TRN,
    PLB,    /* Provider Level Adjustment */
    GE,     // Functional group trailer
    IEA,    // Interchange Control Trailer
    /**
     * LOOP never appears in EDI input; it marks a loop start in the parsed structure.
     */
    LOOP,   // virtual segment indicating a loop start somewhere above one-level;
            // LOOP encapsulates the loop code as its first element

    AM01, AM02, AM03, AM08, INS, AAA, BIG, ITD, IT1, IT2, IT3, YNQ, FOB,
    PKG, L7, BAL, INC, PAM, LM, MSG, V1, R4, FA1, FA2, TXI, MEA, PID,
    PO4, SDQ, SR, SAC, SLN, TC2, CAD, TDS, ISS, CTT;

    /**
     * Case-insensitive linear scan over all constants. Returns null for an unknown or null tag.
     */
    public static SegmentType fromTag(String tag) {
        for (SegmentType v : values()) {
            if (StringUtils.equalsIgnoreCase(tag, v.name())) {
                return v;
            }
        }
        return null;
    }

    /**
     * These are the envelope segments, as opposed to transaction content.
     */
    public boolean isControlSegment() {
        return this == ISA || this == GS || this == GE || this == IEA;
    }

    public boolean isOneOf(SegmentType... segmentTypes) {
        return isOneOf(Arrays.asList(segmentTypes));
    }

    /**
     * An empty collection gives false.
     */
    public boolean isOneOf(Collection<SegmentType> segmentTypes) {
        for (SegmentType segmentType : segmentTypes) {
            if (segmentType == this) {
                return true;
            }
        }
        return false;
    }
}
