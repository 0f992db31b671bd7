/*
 * Classifies EDI transactions into a fixed set of kinds. Each kind carries a display description,
 * an optional EDI description, a short label, an optional EDI code and a CSV-conversion flag. The
 * static lookups scan values() in declaration order, compare case-insensitively against the name,
 * the EDI code or the description, and return the first match or null. fromST pulls two elements
 * out of an ST segment and passes them to fromStElements, which decides the kind from the
 * identifier code first and, for claims only, from the implementation reference.
 */
package hdi.edi.parser;

import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.qualifier.TransactionSetType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

import static lombok.AccessLevel.PRIVATE;

@Getter
@Accessors(fluent = true)
@FieldDefaults(level = PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public enum TransactionType {
    DENTAL("Dental", "Dental Claim - EDI 837D", "Dent", "837D", false),
    INST("Institutional", "Claim - EDI 837I", "Inst", "837I", true),
    PAYMENT("Payment", "Payment - EDI 835", "Pmt", "835", true),
    PHARMACY("Pharmacy", null, "Ph", "B1", false),
    PROF("Professional", "Claim - EDI 837P", "Prof", "837P", true),
    // Following are purely search options not related to any transaction type
    ALL("All", null, "All", null, false),
    UNKNOWN("Unknown", null, "Unkn", null, false);

    /**
     * ediDesc is null for PHARMACY, ALL and UNKNOWN, and ediCode is null for ALL and UNKNOWN, so
     * callers of these accessors must handle null.
     */
    private final String description, ediDesc, shortDesc, ediCode;
    private final boolean isCsvSupported; // whether this transaction type is supported for CSV conversion

    // Types supported for most purposes
    // Special cases where a type shouldn't be generally used should be handled separately
    public static final List<String> SUPPORTED_TRAN_TYPES = List.of(INST.description, PROF.description);

    /**
     * Matches the constant name, so "inst" gives INST, while "Institutional" gives null here and
     * only matches in fromDescription.
     */
    public static TransactionType fromName(String name) {
        for (TransactionType c : TransactionType.values()) {
            if (StringUtils.equalsIgnoreCase(name, c.name())) {
                return c;
            }
        }
        return null;
    }

    /**
     * A null argument returns ALL, because equalsIgnoreCase treats two nulls as equal and ALL is
     * the first constant with a null code.
     */
    public static TransactionType fromEdiCode(String ediCode) {
        for (TransactionType c : TransactionType.values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, c.ediCode())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Only INST, PAYMENT and PROF are flagged, so the result is "837I, 835, 837P" in declaration
     * order.
     */
    public static String getListOfCsvSupportedEdiCodes() {
        return Arrays.stream(values())
                .filter(TransactionType::isCsvSupported)
                .map(TransactionType::ediCode)
                .collect(Collectors.joining(", "));
    }

    public static TransactionType fromDescription(String desc) {
        for (TransactionType c : TransactionType.values()) {
            if (StringUtils.equalsIgnoreCase(desc, c.description())) {
                return c;
            }
        }
        return null;
    }

    /**
     * PHARMACY is not counted as a claim here, even though it has an EDI code.
     */
    public boolean isClaim() {
        return this == DENTAL || this == PROF || this == INST;
    }

    public boolean isClaimOrPayment() {
        return isClaim() || this == PAYMENT;
    }

    /**
     * A segment of any other type gives null here, while fromStElements answers UNKNOWN for codes
     * it does not recognise.
     */
    @SuppressWarnings("unused")
    public static TransactionType fromST(EdiSegment seg) {
        // ~ ST is required segment for both claim and payment transactions
        if (seg.type() != SegmentType.ST) {
            return null;
        }
        var transactionSetIdentifierCode = seg.getRawElt(1);
        var implementationConventionReference = seg.getRawElt(3);

        return fromStElements(transactionSetIdentifierCode, implementationConventionReference);

    }

    @SuppressWarnings("unused")
    public static TransactionType fromStElements(String transactionSetIdentifierCode,
                                                 String implementationConventionReference) {
        // ST01 - Transaction Set Identifier Code
        if (StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.PAYMENT.ediValue()) ||
                StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.PAYMENT.name())) {
            // The code may be either the EDI value or the constant name, matched case-sensitively.
            return PAYMENT;
        }

        // Only claims must be analyzed by ST03
        if (!StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.CLAIM.ediValue()) &&
                !StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.CLAIM.name())) {
            return UNKNOWN;
        }

        // Claim ST03 for professional references 222, 291 or 298
        if (StringUtils.containsAnyIgnoreCase(implementationConventionReference, "222", "291", "298")) {
            return PROF;
        }

        // Claim ST03 for institutional references 223, 292 or 299
        if (StringUtils.containsAnyIgnoreCase(implementationConventionReference, "223", "292", "299")) {
            return INST;
        }

        // Claim ST03 for dental references 224
        if (StringUtils.containsIgnoreCase(implementationConventionReference, "224")) {
            return DENTAL;
        }

        return UNKNOWN;
    }

    /**
     * The list includes the search-only ALL and UNKNOWN descriptions, unlike SUPPORTED_TRAN_TYPES.
     */
    public static List<String> descriptions() {
        return Arrays.stream(values()).map(TransactionType::description).collect(Collectors.toList());
    }

    public static List<String> descriptions(Collection<TransactionType> transactionTypes) {
        return transactionTypes.stream().map(TransactionType::description).collect(Collectors.toList());
    }
}
