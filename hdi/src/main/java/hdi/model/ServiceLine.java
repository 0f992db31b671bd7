/*
 * Holds one service line of an EDI claim or remittance and fills it segment by segment. Parsing
 * calls populateFromSegInitial on the line's own segment first, which stores a key-info copy in
 * seg. It then calls populateFromSeg for each following segment, which routes data by segment
 * type, loop and parsed entity into fields; this.seg is dereferenced on every such call, so the
 * initial call must come first. addCodeEntityForSeg fills the code slots, where the first code of
 * a kind is current and the next is original. Accessors then derive defaults, merged code lists
 * and adjustments from that state.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Amount;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.objmapper.EdiMappingUtils;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.dental.ToothInfo;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.util.CollectionUtils;
import hdi.util.DateRange;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@Slf4j
@Getter
@ToString
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceLine implements EdiEntity, ProviderHolder {

    /**
     * One mapper shared by all lines; it copies segment elements into the fields and setters
     * annotated with EdiElt.
     */
    public static final EdiObjectMapper<ServiceLine> mapper = new EdiObjectMapper<>();
    /**
     * CTP segments are mapped into a throwaway DrugQuantity, and only its quantity and unit are
     * copied onto the line.
     */
    public static final EdiObjectMapper<DrugQuantity> drugQuantityMapper = new EdiObjectMapper<>();
    /**
     * Segments in the adjudication and drug identification loops are accepted by populateFromSeg
     * even when they are not in the line's own loop.
     */
    public static final String ADJUDICATION_LOOP = "2430";
    public static final String SERVICE_PAYMENT_LOOP = "2110";

    public static final String DRUG_IDENTIFICATION_LOOP = "2410";

    /**
     * Only key info of the opening segment is kept, and it is used as the reference for every
     * isSameLoopOf check; it is excluded from mapping, toString, persistence and JSON.
     */
    @EdiElt.Exclude
    @ToString.Exclude
    @Transient
    @JsonIgnore
    private EdiSeg seg;

    @EdiElt(value = "line_item_control_number", segType = "REF")
    private String sourceLineId;
    private PlaceOfServiceType placeOfServiceType;
    private String placeOfServiceCode;
    private String emergencyIndicator;
    private String epsdtIndicator;
    private String familyPlanningIndicator;
    /**
     * Mapped by element position 15 of SV1 rather than by element name.
     */
    @EdiElt(pos = 15, segType = "SV1")
    private String copayStatusCode;
    private List<String> oralCavityDesignationCodes;
    private String prosthesisCrownOrInlayCode;
    private String predeterminationOfBenefitsIdentifier;

    @EdiElt(value = {"repriced_line_item_reference_number", "repriced_reference_number"}, segType = "REF")
    private String repricedReferenceNumber;
    @EdiElt(value = {"adjusted_repriced_line_item_reference_number", "adjusted_repriced_reference_number"},
            segType = "REF")
    private String adjustedRepricedReferenceNumber;
    private String priorAuthorization;
    private String referralNumber;
    private String healthcarePolicyId;
    private BigDecimal chargeAmount;

    @EdiElt({"monetary_amount", "Line_Item_Denied_Charge"})
    private BigDecimal nonCoveredAmount;

    private BigDecimal salesTaxAmount;
    private BigDecimal serviceTaxAmount;
    private BigDecimal facilityTaxAmount;

    @EdiElt("provider_payment")
    private BigDecimal paidAmount;
    private List<Amount> supplementalAmounts;
    private List<Quantity> supplementalQuantities;
    @EdiElt({"service_date", "service_period_start"})
    private LocalDate serviceDateFrom;
    @EdiElt({"service_date_to", "service_period_end"})
    private LocalDate serviceDateTo;
    private LocalDate prescriptionDate;
    private LocalDate beginTherapyDate;
    private LocalDate lastSeenDate;
    private LocalDate testPerformedDate;
    private LocalDate lastXRayDate;
    private LocalDate initialTreatmentDate;
    private LocalDate priorPlacementDate;
    private LocalDate orthodonticBandingDate;
    private LocalDate replacementDate;
    private LocalDate treatmentStartDate;
    private LocalDate treatmentCompletionDate;
    @EdiElt("unit_or_basis_for_measurement_code")
    private UnitType unitType;
    private BigDecimal unitCount;
    private BigDecimal originalUnitCount;
    private CodeEntity drug;
    @EdiElt("national_drug_unit_count")
    private BigDecimal drugQuantity;
    private UnitType drugUnitType;
    @EdiElt({"prescription_number", "link_sequence_number"})
    private String prescriptionNumber;
    @EdiElt({"line_note", "line_note_text"})
    private String lineNote;
    @EdiElt("third_party_organization_notes")
    private String thirdPartyNote;

    /**
     * Excluded from name mapping; these slots are filled only through addCodeEntityForSeg, and
     * drug also by LIN segments.
     */
    @EdiElt.Exclude
    private CodeEntity procedure;
    @EdiElt.Exclude
    private CodeEntity revenueCode;
    @EdiElt.Exclude
    private CodeEntity originalProcedure;
    @EdiElt.Exclude
    private CodeEntity originalRevenueCode;
    @EdiElt.Exclude
    private CodeEntity originalDrug;

    private List<Attachment> attachments;

    /**
     * Insertion-ordered set, so providers keep segment order and equal entries are stored once.
     */
    @EdiElt.Exclude
    @ToString.Exclude
    private Set<OrgOrPerson> providers;

    /**
     * When adjudications is non-null, getAllAdjustments reads adjustments from here and ignores
     * the adjustments field.
     */
    @EdiElt.Exclude
    private List<LineAdjudication> adjudications;

    @EdiElt.Exclude
    private List<Adjustment> adjustments;

    private List<String> fixedFormatRecords;
    private List<String> remarkCodes;
    private List<CodeEntity> remarks;

    /**
     * Zero-based position of the line, set from outside; sourceLineId() uses it when no control
     * number was parsed.
     */
    @Getter
    @Setter
    @Accessors(fluent = true)
    @JsonIgnore
    private int index = 0;

    private List<Reference> serviceIds;
    private List<Reference> renderingProviderIds;

    private List<ToothInfo> toothInfos;

    /**
     * The setter does not store the holder; it keeps only the pointer list in diagPointers.
     */
    @EdiElt("composite_diagnosis_code_pointer")
    @Transient
    @JsonIgnore
    private PointersHolder diagPointersHolder;
    private List<Integer> diagPointers;
    private List<CodeEntity> diags;

    // falls back to the 1-based position of the line
    public String sourceLineId() {
        // With no parsed control number, the line at index 2 reports "3".
        if (sourceLineId != null) {
            return sourceLineId;
        }
        return Integer.toString(index + 1);
    }

    /**
     * Unlike sourceLineId(), returns the raw value and can be null.
     */
    public String lineControlNumber() {
        return sourceLineId;
    }

    // a paid line without a unit count counts as one unit
    public BigDecimal unitCount() {
        // A line with a paid amount but no parsed count reports 1, while a line with neither
        // reports null.
        if (paidAmount != null && unitCount == null) {
            return BigDecimal.ONE;
        }
        return unitCount;
    }

    public int unitCountAsInt() {
        // Reads the raw field, so the paid-line default above does not apply: a paid line with no
        // count gives 0 here. intValue drops any fraction, so 2.5 gives 2.
        return unitCount != null ? unitCount.intValue() : 0;
    }

    @EdiElt({"service_unit_count", "service_units_days", "service_units_count",
             "units_of_service_paid_count", "procedure_count" })
    public void setUnitCount(BigDecimal quantity) {
        // Every unit count element name funnels through this setter, so the stored value is always
        // normalized by NumbersUtils.
        this.unitCount = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    @EdiElt("original_units_of_service_count")
    public void setOriginalUnitCount(BigDecimal quantity) {
        this.originalUnitCount = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    public Set<OrgOrPerson> providers() {
        if (providers == null) {
            // Returns an empty immutable set instead of null, so callers can iterate without a
            // check.
            return Set.of();
        }
        return providers;
    }

    //EdiEntity
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // The mapper runs on the full segment before key info is cloned for later loop
        // comparisons.
        mapper.populate(this, seg);
        this.seg = EdiSeg.cloneKeySegInfo(seg);
        if (seg.type() == SegmentType.SV3) {
            // For SV3 dental lines, composite element 4 is split into the list of oral cavity
            // codes.
            this.oralCavityDesignationCodes = EdiMappingUtils.convertStringCompositeToList(seg, 4);
        }
    }

    public LocalDate serviceDateTo() {
        // A single-day service with no end date reports the start date as its end.
        if (serviceDateTo != null) {
            return serviceDateTo;
        }
        return serviceDateFrom;
    }

    public DateRange serviceDates() {
        // Built from the raw fields, so the range end is null when only a start date was parsed,
        // unlike serviceDateTo().
        return new DateRange(serviceDateFrom, serviceDateTo);
    }

    public String serviceCode() {
        // Procedure takes precedence, so an institutional line with both reports the procedure
        // code.
        if (procedure != null) {
            return procedure.code();
        }
        if (revenueCode != null) {
            return revenueCode.code();
        }
        return null;
    }

    public ServiceLine placeOfServiceCode(String code) {
        code = PlaceOfServiceType.cleanupCode(code);
        this.placeOfServiceCode = code;
        // The type lookup always uses the professional transaction type, whatever the claim type.
        this.placeOfServiceType = PlaceOfServiceType.fromCode(TransactionType.PROF, code);
        return this;
    }

    //EdiEntity
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Supplementary segments are mapped only when they sit in this line's loop or in the
        // adjudication or drug loops.
        if (seg.isInType(SegmentType.DTP, SegmentType.AMT, SegmentType.QTY, SegmentType.REF, SegmentType.NTE,
                         SegmentType.DTM, SegmentType.LQ, SegmentType.K3) &&
                (this.seg.isSameLoopOf(seg) || seg.isInLoop(ADJUDICATION_LOOP, DRUG_IDENTIFICATION_LOOP))) {
            mapper.populate(this, seg);

            // Remark codes from LQ segments under the service payment loop go to addRemarkCodeEnt,
            // which keeps only RARC codes.
            if (seg.isInType(SegmentType.LQ) && seg.isInLoop(SERVICE_PAYMENT_LOOP)) {
                seg.codeEntityConsumer(this::addRemarkCodeEnt);
            }
        }
        var ent = seg.entity();
        // Attachments are taken only from the line's own loop, not from nested loops.
        if (ent instanceof Attachment attachment && this.seg.isSameLoopOf(seg)) {
            if (this.attachments == null) {
                this.attachments = new ArrayList<>();
            }
            this.attachments.add(attachment);
        }
        // Covers every loop whose id starts with "24", so nested line-level loops feed providers,
        // drug quantity and drug codes.
        if (StringUtils.startsWithAny(seg.loop(), "24")) {
            if (seg.isInType(SegmentType.NM1)) {
                OrgOrPerson namedEntity = (OrgOrPerson)seg.entity();
                // Named entities whose role is not a provider are ignored.
                if (namedEntity.entityRole().isProvider()) {
                    if (this.providers == null) {
                        this.providers = new LinkedHashSet<>();
                    }
                    this.providers.add(namedEntity);
                }
            } else if (seg.isInType(SegmentType.CTP)) {
                DrugQuantity drugQuantity = new DrugQuantity();
                drugQuantityMapper.populate(drugQuantity, seg);
                this.drugQuantity = drugQuantity.drugQuantity();
                if (drugQuantity.unitTypeHolder() != null) {
                    this.drugUnitType = drugQuantity.unitTypeHolder().unitType();
                }
            } else if (seg.isInType(SegmentType.LIN)) {
                // LIN sets drug directly, replacing any earlier value and bypassing the
                // current/original split in addCodeEntityForSeg.
                seg.codeEntityConsumer(codeEnt -> this.drug = codeEnt);
            }
        }
        // The else-if means one segment adds either grouped adjustments from the service payment
        // loop or an adjudication from the adjudication loop, not both.
        if (seg.isInLoop(SERVICE_PAYMENT_LOOP) && ent instanceof GroupedAdjustments groupedAdjs) {
            if (this.adjustments == null) {
                this.adjustments = new ArrayList<>();
            }
            this.adjustments.addAll(groupedAdjs.adjustments());
        } else if (seg.isInLoop(ADJUDICATION_LOOP) && seg.entity() instanceof LineAdjudication adjudication) {
            this.adjudications = CollectionUtils.addWithInit(this.adjudications, adjudication);
        }
        // Only segments from the line's own loop reach these lists; amounts and quantities count
        // as supplemental when the segment name contains "supplemental" in any case.
        if (this.seg.isSameLoopOf(seg)) {
            if (seg.entity() instanceof Amount amt && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
                supplementalAmounts = CollectionUtils.addWithInit(supplementalAmounts, amt);
            } else if (seg.entity() instanceof Quantity qty && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
                supplementalQuantities = CollectionUtils.addWithInit(supplementalQuantities, qty);
            } else if (seg.entity() instanceof Reference reference) {
                // The two name checks are independent ifs, so one reference is tested against both
                // lists.
                if (StringUtils.startsWith(seg.name(), "service_identification")) {
                    serviceIds = CollectionUtils.addWithInit(serviceIds, reference);
                }
                if (StringUtils.equals(seg.name(), "rendering_provider_information")) {
                    renderingProviderIds = CollectionUtils.addWithInit(renderingProviderIds, reference);
                }
            } else if (seg.entity() instanceof ToothInfo toothInfo) {
                toothInfos = CollectionUtils.addWithInit(toothInfos, toothInfo);
            }
        }
    }

    private void addRemarkCodeEnt(CodeEntity codeEntity) {
        // CARC codes and other subtypes are dropped; only RARC codes become remarks.
        if (codeEntity.subType() == CarcRarcType.RARC) {
            if (this.remarks == null) {
                this.remarks = new ArrayList<>();
            }
            remarks.add(codeEntity);
        }
    }

    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        // The first revenue, procedure or NDC code becomes current and the second becomes
        // original; a third of the same kind overwrites original, and other subtypes are ignored.
        if (codeEntity.subType().equals(UbCodeType.REVENUE_CODE)) {
            if (revenueCode == null) {
                revenueCode = codeEntity;
            } else {
                originalRevenueCode = codeEntity;
            }
        } else if (codeEntity.subType() instanceof ProcType) {
            if (procedure == null) {
                procedure = codeEntity;
            } else {
                originalProcedure = codeEntity;
            }
        } else if (codeEntity.subType() == DrugIdentificationType.NDC) {
            if (drug == null) {
                drug = codeEntity;
            } else {
                originalDrug = codeEntity;
            }
        }
    }

    @EdiElt(segType = "K3", pos = 1)
    public void addFixedFormatRecord(String record) {
        this.fixedFormatRecords = CollectionUtils.addWithInit(this.fixedFormatRecords, record);
    }

    @EdiElt("remark_code")
    public void addRemarkCode(String remarkCode) {
        this.remarkCodes = CollectionUtils.addWithInit(this.remarkCodes, remarkCode);
    }

    public boolean containsCodeEntity(CodeEntity codeEntity) {
        // Checks every code from allCodeEntities, including adjustment reasons and remarks.
        for (CodeEntity codeEnt : allCodeEntities()) {
            if (CodeEntity.isSameCode(codeEnt, codeEntity)) {
                return true;
            }
        }
        // If no code matches, an RBCS taxonomy code still matches when the procedure lists it as a
        // category.
        return codeEntity.type() == PrimaryCodeType.RBCS_TAXONOMY &&
               (procedure != null && procedure.containsCategory(codeEntity));
    }

    public ServiceLine diagPointersHolder(PointersHolder pointersHolder) {
        this.diagPointers = pointersHolder.pointers;
        return this;
    }

    public void addDiag(CodeEntity claimDiag, int diagIndex) {
        // Lines without pointers never receive diagnoses.
        if (this.diagPointers == null) return;
        for (Integer diagPointer : this.diagPointers) {
            // Pointers are 1-based and diagIndex is 0-based: pointer 2 matches index 1, and zero
            // or negative pointers never match. A pointer listed twice adds the diagnosis twice.
            if (diagPointer > 0 && (diagPointer - 1) == diagIndex) {
                if (this.diags == null) {
                    this.diags = new ArrayList<>();
                }
                this.diags.add(claimDiag);
            }
        }
    }

    @Override
    public OrgOrPerson getProvider(EntityRole entityRole) {
        // Passes the raw field, which may be null, rather than the empty set from providers().
        return ProvidersUtils.findProvider(entityRole, providers);
    }

    public List<CodeEntity> allCodeEntities() {
        // Order is fixed: revenue codes, procedures, drugs (each current then original), then
        // adjustment reasons, then remarks; a new list is built on each call.
        List<CodeEntity> allCodeEntities = new ArrayList<>();
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, revenueCode);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalRevenueCode);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, procedure);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalProcedure);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, drug);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalDrug);
        var adjs = getAllAdjustments();
        if (adjs != null) {
            for (Adjustment adj : adjs) {
                // Adjustments come from getAllAdjustments, so reasons inside adjudications are
                // included when any exist.
                CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
            }
        }
        if (remarks != null) {
            for (CodeEntity remark : remarks) {
                CollectionUtils.addIfNotNull(allCodeEntities, remark);
            }
        }
        return allCodeEntities;
    }

    @JsonIgnore
    public BigDecimal getTotalAdjustmentAmount() {
        // Sums only the adjustments field from the service payment loop, not the adjustments held
        // in adjudications.
        return Adjustment.sumAdjustments(adjustments, null);
    }

    @JsonIgnore
    public BigDecimal getAllowedAmount() {
        // The allowed amount exists only if a supplemental amount of type ALLOWED_ACTUAL was
        // parsed in the line's loop.
        return Amount.findAmountByType(supplementalAmounts, AmountType.ALLOWED_ACTUAL);
    }

    @JsonIgnore
    public List<Adjustment> getAllAdjustments() {
        // Adjudications win whenever the list exists: their adjustments are gathered into a new
        // list and the direct adjustments field is not included.
        if (adjudications != null) {
            List<Adjustment> allAdjustments = new ArrayList<>();
            for (LineAdjudication adjudication : adjudications) {
                if (adjudication.adjustments() != null) {
                    allAdjustments.addAll(adjudication.adjustments());
                }
            }
            return allAdjustments;
        }
        // Without adjudications, returns the field itself, which may be null.
        return adjustments;
    }

    @ToString
    public static class PointersHolder {
        @EdiElt("pointer")
        private final List<Integer> pointers = new ArrayList<>();
    }
}
