/*
 * Holds the header data of one X12 transaction and fills it from parsed segments. Annotated fields
 * are filled by a shared EdiObjectMapper, while NM1/N1 name segments are handled by hand.
 * populateFromSegInitial must run first with the opening segment: it maps that segment, derives
 * the transaction type from ST and stores a key-info copy of the segment. populateFromSeg then
 * relies on that copy to map child segments and pick the sender and receiver. Equality uses only
 * id, controlNumber and transactionType.
 */
package hdi.edi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.PaymentMethodType;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * EDI transaction information
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@Slf4j
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EdiTransaction implements EdiEntity {
    /**
     * A fresh hex ObjectId is generated for each new instance unless a setter replaces it.
     */
    @EqualsAndHashCode.Include
    @Setter
    @EdiElt.Exclude
    private String id = ObjectId.get().toHexString();

    /**
     * Raw segments kept for this transaction; they are excluded from mapping, persistence, JSON
     * and toString.
     */
    @Transient
    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    @Setter
    private List<EdiSeg> ediSegs = new ArrayList<>();

    /**
     * One mapper is shared by every instance and drives all annotation-based population.
     */
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<EdiTransaction> mapper = new EdiObjectMapper<>();

    @EqualsAndHashCode.Include
    private String controlNumber;

    private String groupControlNumber;

    @EqualsAndHashCode.Include
    @Setter
    private TransactionType transactionType;

    /**
     * Each EdiElt value names the EDI element that fills the field; the array on creationDate
     * accepts any of the listed names.
     */
    @EdiElt("production_date")
    private LocalDate productionDate;

    /**
     * Bound by position: element 2 of the BHT segment.
     */
    @EdiElt(pos = 2, segType = "BHT")
    private String purposeCode;

    private String originatorApplicationTransactionId;

    @ToString.Exclude
    @EdiElt({"transaction_set_creation_date","creation_date", "creationDate"})
    private LocalDate creationDate;

    @ToString.Exclude
    @EdiElt("transaction_set_creation_time")
    private LocalTime creationTime;

    @EdiElt("transaction_type_code")
    private ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType;

    /**
     *  835
     */
    @EdiElt("total_actual_provider_payment_amt")
    private BigDecimal totalPaymentAmount;

    private String creditOrDebitFlagCode;

    @EdiElt("payment_method_code")
    private PaymentMethodType paymentMethodType;

    @EdiElt("receiver_or_provider_acct_number")
    private String receiverAccountNumber;

    @EdiElt("check_issue_or_eft_effective_date")
    private LocalDate paymentDate;

    private String checkOrEftTraceNumber;

    private String payerIdentifier;

    /**
     * Stamped once when the object is constructed and left out of JSON.
     */
    @JsonIgnore
    private LocalDateTime createTimestamp = LocalDateTime.now();

    /**
     * From ST
     */
    @Setter
    private String transactionSetIdentifierCode;

    /**
     * From ST
     */
    @Setter
    private String implementationConventionReference;

    /**
     * Reduced copy of the opening segment; populateFromSeg calls isParentOf on it, so it must be
     * set before that method runs.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    @ToString.Exclude
    private EdiSeg seg;

    @Setter
    private FileInfo fileInfo;

    // ------------------ Extra fields that can be populated from the corresponding segments

    @Setter
    @EdiElt.Exclude
    private OrgOrPerson sender;
    
    @Setter
    @EdiElt.Exclude
    private OrgOrPerson receiver;

    /**
     * If the creation date is not available, return null; a missing time defaults to midnight
     * @return the transaction creation datetime or null
     */
    @ToString.Include
    public LocalDateTime getCreationDateTime() {
        // Without a date, no timestamp can be built even if a time exists.
        if (creationDate == null) {
            return null;
        }
        LocalTime timeToUse = creationTime;
        // A missing time becomes midnight, so a date alone yields that date at 00:00:00.
        if (timeToUse == null) {
            timeToUse = LocalTime.of(0, 0, 0);
        }
        return LocalDateTime.of(creationDate, timeToUse);
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // Mapping runs before the ST check because the type lookup reads
        // transactionSetIdentifierCode and implementationConventionReference.
        mapper.populate(this, seg);

        if (seg.type() == SegmentType.ST) {
            transactionType = TransactionType.fromStElements(transactionSetIdentifierCode, implementationConventionReference);
        }

        // With no parsing results, fileInfo keeps its current value; otherwise the file info is
        // copied, and the copy's source and id are cleared.
        if (results != null) {
            fileInfo = new FileInfo(results.fileInfo());
            fileInfo.fileSource(null);
            fileInfo.id(null);
        }

        // Save for segment hierarchy info
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Only DTM, BHT, BPR, TRN and GS segments directly under the opening segment are mapped
        // onto this object. NM1/N1 segments are accepted from any position.
        if (this.seg.isParentOf(seg) && seg.isInType(SegmentType.DTM, SegmentType.BHT, SegmentType.BPR, SegmentType.TRN, SegmentType.GS)) {
            mapper.populate(this, seg);
        } else if (seg.isInType(SegmentType.NM1, SegmentType.N1)) {
            // Loops are matched by a case-insensitive prefix: 1000A sets the sender and 1000B the
            // receiver. Other loops are ignored, and a later match overwrites an earlier one.
            if (seg.entity() instanceof OrgOrPerson namedEntity) {
                if (StringUtils.startsWithIgnoreCase(seg.loop(), "1000A")) {
                    this.sender = namedEntity;
                } else if (StringUtils.startsWithIgnoreCase(seg.loop(), "1000B")) {
                    this.receiver = namedEntity;
                }
            }
        }
    }

    public String ediVersion() {
        if (implementationConventionReference != null) {
            // Keeps the text before the first 'X', so "005010X222A1" gives "005010"; with no 'X',
            // the whole reference is returned.
            return StringUtils.substringBefore(implementationConventionReference, "X");
        }
        return null;
    }

    @Override
    public String summaryStringAsParent() {
        String s = "Transaction";
        s = FormattingUtils.concat(s, controlNumber, " ");
        s = FormattingUtils.concat(s, "Type:", " ");
        s = FormattingUtils.concat(s, transactionType.description(), " ");
        // Yields null when there is no creation date, and then the "Created:" part is left off.
        String tranCreateTime = FormattingUtils.formatDateTimeShort(getCreationDateTime());
        if (tranCreateTime != null) {
            s = FormattingUtils.concat(s, "Created:", " ");
            s = FormattingUtils.concat(s, tranCreateTime, " ");
        }
        return s;
    }
}
