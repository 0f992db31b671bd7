package hdi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import hdi.codeedit.Issue;
import hdi.codeedit.QualityScore;
import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.TransactionType;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.Payment;
import hdi.util.DateRange;
import hdi.util.DateUtils;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.Generated;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.annotation.Transient;

public abstract class ClaimOrPayment implements EdiEntity {

    @EdiElt.Exclude
    protected String id;

    @EdiElt.Exclude
    protected ObjectType objectType;

    @EdiElt(value = { "patient_account_number", "patient_control_number" })
    protected String patientControlNumber;

    protected BigDecimal chargeAmount;

    protected BigDecimal paymentAmount;

    public BigDecimal chargeAmount() {
        return chargeAmount != null ? chargeAmount : BigDecimal.ZERO;
    }

    @EdiElt.Exclude
    @JsonIgnore
    private String transactionId;

    @EdiElt("patient_amount_paid")
    protected BigDecimal patientPaidAmount;

    @EdiElt.Exclude
    @JsonIgnore
    @Transient
    private List<EdiSeg> ediSegs = new ArrayList<>();

    @EdiElt.Exclude
    @JsonIgnore
    protected List<NormalizedCodeEntity> codeEnts = new ArrayList<>();

    @EdiElt.Exclude
    protected CodeEntity facilityCode;

    @EdiElt.Exclude
    protected PlaceOfServiceType placeOfServiceType;

    @EdiElt.Exclude
    protected CodeEntity frequencyCode;

    @JsonIgnore
    @EdiElt.Exclude
    private boolean isOriginalClaim = true;

    @EdiElt({ "claim_statement_period_start", "statement_from_and_to_date" })
    private LocalDate statementDateFrom;

    @EdiElt({ "claim_statement_period_end", "statement_from_and_to_date_to" })
    private LocalDate statementDateTo;

    /** The earlier of either the earliest service date or statement date */
    @JsonIgnore
    protected LocalDate dateFrom;

    /** The later of either latest service date or statement date */
    @JsonIgnore
    protected LocalDate dateTo;

    @JsonIgnore
    private String yearMonthPeriod;

    @JsonIgnore
    private String yearPeriod;

    @EdiElt.Exclude
    protected LocalDate serviceDateFrom;

    @EdiElt.Exclude
    protected LocalDate serviceDateTo;

    @EdiElt.Exclude
    protected PatientSubscriber subscriber;

    @EdiElt.Exclude
    protected PatientSubscriber patient;

    @EdiElt.Exclude
    protected List<PatientSubscriber> otherSubscribers;

    @JsonProperty("serviceLines")
    protected List<ServiceLine> lines = new ArrayList<>();

    @EdiElt.Exclude
    @JsonProperty("transaction")
    protected EdiTransaction transaction;

    @JsonIgnore
    private List<Issue> issues;

    @JsonIgnore
    private QualityScore qualityScore;

    @LastModifiedDate
    private LocalDateTime updateTimestamp;

    @CreatedDate
    private LocalDateTime createTimestamp;

    public List<Issue> issues() {
        return this.issues == null ? List.of() : this.issues;
    }

    @Override
    public abstract void populateFromSegInitial(EdiSeg seg, EdiParsingResults results);

    @Override
    public void addCodeEntityForSeg(final CodeEntity codeEntity) {
        if (codeEntity.subType() == UbCodeType.FREQUENCY_CODE) {
            this.frequencyCode = codeEntity;
            this.isOriginalClaim = this.frequencyCode.code().equals("1");
        } else if (codeEntity.subType().equals(UbCodeType.FACILITY_TYPE)) {
            addFacilityCodeOrPoS(codeEntity);
        }
    }

    protected void addFacilityCodeOrPoS(final CodeEntity codeEntity) {
        codeEntity.code(PlaceOfServiceType.cleanupCode(codeEntity.code()));
        this.facilityCode = codeEntity;
        this.placeOfServiceType = PlaceOfServiceType.fromCode(this.transaction.transactionType(), codeEntity.code());
        codeEntity.subType(UbCodeType.PLACE_OF_SERVICE);

        if (isInstClaimOrPayment()) {
            codeEntity.subType(UbCodeType.FACILITY_TYPE);
            this.placeOfServiceType = PlaceOfServiceType.fromCode(TransactionType.INST, codeEntity.code());
        }
    }

    @JsonIgnore
    public String getPlaceOfServiceCodeDesc() {
        String code = placeOfServiceType == null ? null : placeOfServiceType.profCodes();
        if (facilityCode != null) {
            code = facilityCode.code();
        }
        return FormattingUtils.formatCodeDesc(code, placeOfServiceType == null ? null : placeOfServiceType.description());
    }

    @JsonIgnore
    public boolean isInstClaimOrPayment() {
        return transaction.transactionType() == TransactionType.INST || isInstPayment();
    }

    @JsonIgnore
    public boolean isInstPayment() {
        if (this instanceof Payment payment) {
            for (ServiceLine line : payment.lines()) {
                if (line.revenueCode() != null) {
                    return true;
                }
            }
            return payment.drg() != null;
        }
        return false;
    }

    public List<ServiceLine> lines() {
        return Collections.unmodifiableList(lines);
    }

    @JsonIgnore
    public PatientSubscriber getPatientOrSubscriber() {
        return this.patient != null ? this.patient : this.subscriber;
    }

    protected void prepNormalizedCodeEnts(final Collection<CodeEntity> allCodeEntities) {
        final Map<String, NormalizedCodeEntity> normCodeEntByCode = new HashMap<>();
        normalizeCodeEnts(normCodeEntByCode, allCodeEntities);
        final List<CodeEntity> categories = new ArrayList<>();
        for (final CodeEntity codeEnt : allCodeEntities) {
            if (codeEnt.categories() != null) {
                categories.addAll(codeEnt.categories());
            }
        }
        normalizeCodeEnts(normCodeEntByCode, categories);
    }

    private void normalizeCodeEnts(final Map<String, NormalizedCodeEntity> normCodeEntByCode, final Collection<CodeEntity> codeEntities) {
        for (final CodeEntity codeEnt : codeEntities) {
            final String key = codeEnt.codeAndType();
            NormalizedCodeEntity normalizedCodeEntity = normCodeEntByCode.get(key);
            if (normalizedCodeEntity != null) {
                // we already processed this code type and code, merge them
                normalizedCodeEntity.merge(codeEnt);
            } else {
                // this code is not in the list yet, create a new normalized code entity
                normalizedCodeEntity = new NormalizedCodeEntity(codeEnt);
                normCodeEntByCode.put(key, normalizedCodeEntity);
                codeEnts.add(normalizedCodeEntity);
                // update counters for charge amount and payment amount
                updateNormalizedCodeEntsMetrics(normalizedCodeEntity, codeEnt);
            }
        }
    }

    private void updateNormalizedCodeEntsMetrics(final NormalizedCodeEntity normalizedCodeEntity, final CodeEntity codeEntity) {
        int lineCounter = 0;
        BigDecimal chargeAmount = BigDecimal.ZERO;
        BigDecimal paidAmount = BigDecimal.ZERO;
        BigDecimal adjustmentAmount = BigDecimal.ZERO;

        final List<ServiceLine> lines = lines();
        for (final ServiceLine line : lines) {
            if (line.containsCodeEntity(codeEntity)) {
                lineCounter++;
                if (line.chargeAmount() != null) {
                    chargeAmount = chargeAmount.add(line.chargeAmount());
                }
                if (line.paidAmount() != null) {
                    paidAmount = paidAmount.add(line.paidAmount());
                }
                if (codeEntity.subType() == CarcRarcType.CARC) {
                    adjustmentAmount = adjustmentAmount.add(Adjustment.sumAdjustments(line.adjustments(), codeEntity.code()));
                } else {
                    adjustmentAmount = adjustmentAmount.add(line.getTotalAdjustmentAmount());
                }
            }
        }

        if (lineCounter > 0) {
            // the code entities are specific to a given service line, set the metrics accordingly
            normalizedCodeEntity.lineCount(lineCounter);
            normalizedCodeEntity.chargeAmount(chargeAmount);
            normalizedCodeEntity.paymentAmount(paidAmount);
        } else {
            // not assigned to a specific service line
            normalizedCodeEntity.lineCount(lines.size());
            normalizedCodeEntity.chargeAmount(this.chargeAmount);
            normalizedCodeEntity.paymentAmount(this.paymentAmount);
            normalizedCodeEntity.adjustmentAmount(this.paymentAmount);
        }

        if (codeEntity.subType() == CarcRarcType.CARC) {
            adjustmentAmount = adjustmentAmount.add(Adjustment.sumAdjustments(adjustments(), codeEntity.code()));
            normalizedCodeEntity.adjustmentAmount(adjustmentAmount);
        } else if (lineCounter > 0) {
            normalizedCodeEntity.adjustmentAmount(adjustmentAmount);
        } else {
            normalizedCodeEntity.adjustmentAmount(getTotalClaimAdjustmentAmount());
        }
    }

    protected void populateServiceDatesRange() {
        if (this.serviceDateFrom == null) {
            final DateRange range = calcWidestServiceDateRange();
            this.serviceDateFrom = range.from();
            this.serviceDateTo = range.to();
        }
    }

    private DateRange calcWidestDateRange() {
        final DateRange range = calcWidestServiceDateRange();
        final LocalDate earliest = DateUtils.earliest(range.from(), this.statementDateFrom);
        LocalDate latest = DateUtils.latest(range.to(), this.statementDateTo);
        if (latest == null) {
            latest = earliest;
        }
        return new DateRange(earliest, latest);
    }

    protected void populateEarliestAndLatestDates() {
        populateServiceDatesRange();

        this.dateFrom = DateUtils.earliest(this.serviceDateFrom, this.statementDateFrom);
        this.dateTo = DateUtils.latest(this.serviceDateTo, this.statementDateTo);

        if (this.dateTo == null) {
            this.dateTo = this.dateFrom;
        }
    }

    protected void preparePeriods() {
        final LocalDate dt = dateFrom();
        if (dt != null) {
            this.yearPeriod = Integer.toString(dt.getYear());
            final int month = dt.getMonth().getValue();
            final String monthStr = StringUtils.leftPad(Integer.toString(month), 2, '0');
            this.yearMonthPeriod = this.yearPeriod + "-" + monthStr;
        }
    }

    protected Set<String> prepSearchWords() {
        final Set<String> tokens = new HashSet<>();
        if (this.placeOfServiceType != null) {
            tokens.add(this.placeOfServiceType.description());
        }
        if (this.transaction.transactionType() != null) {
            tokens.add(this.transaction.transactionType().description());
        }
        tokens.add(this.patientControlNumber);
        if (yearMonthPeriod() != null) {
            tokens.add(yearMonthPeriod());
        }
        if (this.serviceDateFrom != null) {
            tokens.add(this.serviceDateFrom.toString());
        }
        tokens.addAll(this.transaction.fileInfo().searchWords());
        if (codeEnts != null && !codeEnts.isEmpty()) {
            for (final NormalizedCodeEntity codeEnt : this.codeEnts) {
                tokens.addAll(codeEnt.searchWords());
            }
        }
        if (this.patient != null) {
            this.patient.prepForPersistence();
            tokens.addAll(this.patient.person().searchWords());
        }
        prepSubscriberSearchWords(tokens, this.subscriber);
        if (this.otherSubscribers != null) {
            this.otherSubscribers.forEach(subscriber -> prepSubscriberSearchWords(tokens, subscriber));
        }

        return SearchWordsUtils.tokenizeTextFields(tokens);
    }

    private void prepSubscriberSearchWords(final Set<String> tokens, final PatientSubscriber subscriber) {
        if (subscriber != null) {
            SearchWordsUtils.prepPersonSearchWords(tokens, subscriber.person());
            SearchWordsUtils.prepPersonSearchWords(tokens, subscriber.payer());
        }
    }

    public DateRange calcWidestServiceDateRange() {
        LocalDate minDate = null;
        LocalDate maxDate = null;

        for (final ServiceLine line : this.lines) {
            minDate = DateUtils.earliest(minDate, line.serviceDateFrom());
            if (maxDate == null || (line.serviceDateTo() != null && line.serviceDateTo().isAfter(maxDate))) {
                maxDate = line.serviceDateTo();
            }
        }
        return new DateRange(minDate, maxDate);
    }

    public boolean containsCode(final Function<ServiceLine, ?> getter) {
        for (final ServiceLine l : this.lines) {
            if (getter.apply(l) != null) {
                return true;
            }
        }
        return false;
    }

    public void addLine(ServiceLine line) {
        line.index(lines.size());
        this.lines.add(line);
    }

    /**
     * Assigns a new id and creation timestamp and prepares the periods before persisting.
     */
    public void prepForPersistence() {
        generateId();
        this.createTimestamp = LocalDateTime.now();

        preparePeriods();
    }

    protected void generateId() {
        this.id = ObjectId.get().toHexString();
    }

    /**
     * Populates the derived date fields.
     */
    public void prepDerived() {
        populateEarliestAndLatestDates();
    }

    /**
     * For concrete subclass. Prepares this {@link ClaimOrPayment} to be served by the API.
     */
    public abstract void prepForApi();

    protected void prepLineDiagsForApi() {
        for (ServiceLine l : this.lines) {
            if (l.diags() != null) {
                l.diags().forEach(CodeEntity::trimNiceToHave);
            }
        }
    }

    @JsonIgnore
    public BigDecimal getTotalClaimAdjustmentAmount() {
        return null;
    }

    @JsonIgnore
    public List<Adjustment> adjustments() {
        return null;
    }

    @Override
    @Generated
    public String toString() {
        return "ClaimOrPayment(patientControlNumber=" + patientControlNumber() + ", chargeAmount=" + chargeAmount()
                + ", paymentAmount=" + paymentAmount() + ", patientPaidAmount=" + patientPaidAmount()
                + ", facilityCode=" + facilityCode() + ", placeOfServiceType=" + placeOfServiceType()
                + ", frequencyCode=" + frequencyCode() + ", isOriginalClaim=" + isOriginalClaim()
                + ", statementDateFrom=" + statementDateFrom() + ", statementDateTo=" + statementDateTo()
                + ", dateFrom=" + dateFrom() + ", dateTo=" + dateTo() + ", yearMonthPeriod=" + yearMonthPeriod()
                + ", yearPeriod=" + yearPeriod() + ", serviceDateFrom=" + serviceDateFrom() + ", serviceDateTo="
                + serviceDateTo() + ", subscriber=" + subscriber() + ", patient=" + patient() + ", otherSubscribers="
                + otherSubscribers() + ", issues=" + issues() + ", qualityScore=" + qualityScore()
                + ", updateTimestamp=" + updateTimestamp() + ", createTimestamp=" + createTimestamp() + ")";
    }

    @JsonIgnore
    @Generated
    public String id() {
        return id;
    }

    @JsonIgnore
    @Generated
    public ObjectType objectType() {
        return objectType;
    }

    @JsonIgnore
    @Generated
    public String patientControlNumber() {
        return patientControlNumber;
    }

    @JsonIgnore
    @Generated
    public BigDecimal paymentAmount() {
        return paymentAmount;
    }

    @JsonIgnore
    @Generated
    public BigDecimal patientPaidAmount() {
        return patientPaidAmount;
    }

    @JsonIgnore
    @Generated
    public List<EdiSeg> ediSegs() {
        return ediSegs;
    }

    @JsonIgnore
    @Generated
    public List<NormalizedCodeEntity> codeEnts() {
        return codeEnts;
    }

    @JsonIgnore
    @Generated
    public CodeEntity facilityCode() {
        return facilityCode;
    }

    @JsonIgnore
    @Generated
    public PlaceOfServiceType placeOfServiceType() {
        return placeOfServiceType;
    }

    @JsonIgnore
    @Generated
    public CodeEntity frequencyCode() {
        return frequencyCode;
    }

    @JsonIgnore
    @Generated
    public boolean isOriginalClaim() {
        return isOriginalClaim;
    }

    @JsonIgnore
    @Generated
    public LocalDate statementDateFrom() {
        return statementDateFrom;
    }

    @JsonIgnore
    @Generated
    public LocalDate statementDateTo() {
        return statementDateTo;
    }

    @JsonIgnore
    @Generated
    public LocalDate dateFrom() {
        return dateFrom;
    }

    @JsonIgnore
    @Generated
    public LocalDate dateTo() {
        return dateTo;
    }

    @JsonIgnore
    @Generated
    public String yearMonthPeriod() {
        return yearMonthPeriod;
    }

    @JsonIgnore
    @Generated
    public String yearPeriod() {
        return yearPeriod;
    }

    @JsonIgnore
    @Generated
    public LocalDate serviceDateFrom() {
        return serviceDateFrom;
    }

    @JsonIgnore
    @Generated
    public LocalDate serviceDateTo() {
        return serviceDateTo;
    }

    @JsonIgnore
    @Generated
    public PatientSubscriber subscriber() {
        return subscriber;
    }

    @JsonIgnore
    @Generated
    public PatientSubscriber patient() {
        return patient;
    }

    @JsonIgnore
    @Generated
    public List<PatientSubscriber> otherSubscribers() {
        return otherSubscribers;
    }

    @JsonIgnore
    @Generated
    public QualityScore qualityScore() {
        return qualityScore;
    }

    @JsonIgnore
    @Generated
    public LocalDateTime updateTimestamp() {
        return updateTimestamp;
    }

    @JsonIgnore
    @Generated
    public LocalDateTime createTimestamp() {
        return createTimestamp;
    }

    @Generated
    public ClaimOrPayment id(String id) {
        this.id = id;
        return this;
    }

    @Generated
    public String transactionId() {
        return transactionId;
    }

    @JsonIgnore
    @Generated
    public ClaimOrPayment transactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @JsonIgnore
    @Generated
    public ClaimOrPayment ediSegs(List<EdiSeg> ediSegs) {
        this.ediSegs = ediSegs;
        return this;
    }

    @Generated
    public ClaimOrPayment subscriber(PatientSubscriber subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    @Generated
    public EdiTransaction transaction() {
        return transaction;
    }

    @JsonProperty("transaction")
    @Generated
    public ClaimOrPayment transaction(EdiTransaction transaction) {
        this.transaction = transaction;
        return this;
    }
}
