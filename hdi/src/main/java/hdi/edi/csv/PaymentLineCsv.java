/*
 * Turns one adjudicated service line (a ServiceLine) into a flat object whose private fields
 * Jackson reads directly as CSV values. Each field carries a @Prop annotation that records the EDI
 * element it comes from, a description and, where relevant, code lookup hints. The single working
 * constructor copies amounts, counts, dates and identifiers as they are. It passes code entities
 * through CsvUtils, keeping procedures as prepared CodeEntity objects and reducing drug and
 * revenue codes to plain strings. It also passes every list through CsvUtils.prepList with a
 * template element. The no-argument constructor runs that same path on an empty ServiceLine.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.model.ServiceLine;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.ToString;

import static hdi.codeent.PrimaryCodeType.PROCEDURE;
import static hdi.edi.csv.CsvUtils.codeFromCodeEnt;
import static hdi.edi.csv.CsvUtils.prepCodeEnt;
import static hdi.edi.csv.CsvUtils.prepList;
import static hdi.model.enumtype.DateType.SERVICE;
import static hdi.model.enumtype.DateType.SERVICE_PERIOD_END;
import static hdi.model.enumtype.DateType.SERVICE_PERIOD_START;
import static hdi.model.enumtype.ProcType.ABC;
import static hdi.model.enumtype.ProcType.ADA;
import static hdi.model.enumtype.ProcType.HCPCS;
import static hdi.model.enumtype.ProcType.HIEC;
import static hdi.model.enumtype.ReferenceType.HEALTHCARE_POLICY_IDENTIFICATION;

/**
 * Field visibility ANY lets Jackson serialize the private fields even though the class declares no
 * getters; only toString is generated.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
public class PaymentLineCsv {
	// id from the source system
	@Prop(refType = ReferenceType.PROVIDER_CONTROL_NUMBER, desc = "Line item control number from 837")
	private String controlNumber;
	/**
	 * Only the procedure codes stay as CodeEntity objects; the revenue and drug codes below hold
	 * just the code string taken from the line's entity.
	 */
	@Prop(edi = "SVC01", desc = "Adjudicated procedure code", objType = ObjType.PROCEDURE, procType = {  HCPCS, ADA, ABC,HIEC}, codeLookupQuery = "type=procedure")
	private CodeEntity procedure;
	/**
	 * The revenue code is annotated with two EDI elements, SVC01 and SVC04, while the procedure
	 * and drug codes name only SVC01.
	 */
	@Prop(edi = { "SVC01", "SVC04" }, desc = "Adjudicated revenue code", objType = ObjType.REV_CODE, ubType = UbCodeType.REVENUE_CODE)
	private String revenueCode;
	@Prop(edi = "SVC01", desc = "Adjudicated drug code (NDC)", codeLookupQuery="type=drug")
	private String drugCode;
	@Prop(edi = "SVC02")
	private BigDecimal chargeAmount;
	@Prop(edi = "SVC03")
	private BigDecimal paidAmount;
	@Prop(edi = "SVC05")
	private BigDecimal unitCount;
	@Prop(edi = "SVC06", desc = "Submitted procedure code from the claim if it is different from the adjudicated procedure", objType = ObjType.PROCEDURE, procType = {  HCPCS, ADA, ABC, HIEC }, codeLookupQuery = "type=procedure")
	private CodeEntity originalProcedure;
	@Prop(edi = "SVC06", desc = "Submitted revenue code from the claim if it is different from the adjudicated revenue code", objType = ObjType.REV_CODE, ubType = UbCodeType.REVENUE_CODE)
	private String originalRevenueCode;
	@Prop(edi = "SVC06", desc = "Submitted drug (NDC) code from the claim if it is different from the adjudicated drug code", codeLookupQuery="type=drug")
	private String originalDrugCode;
	@Prop(edi = "SVC07")
	private BigDecimal originalUnitCount;
	/**
	 * The start date is tied to both the SERVICE and SERVICE_PERIOD_START date types, so a
	 * single-day service date and a period start land in the same column.
	 */
	@Prop(dateType = { SERVICE,SERVICE_PERIOD_START}, desc = "Service period start date")
	private LocalDate serviceDateFrom;
	@Prop(dateType =  SERVICE_PERIOD_END, desc = "Service period end date. If not provided in EDI (single day), it is set to 'serviceDateFrom' ")
	private LocalDate serviceDateTo;
	/**
	 * Marked isDerived because the value is computed by ServiceLine.getTotalAdjustmentAmount
	 * rather than read from one EDI element.
	 */
	@Prop(isDerived = true, desc = "Sum total of all adjustments for this service line")
	private BigDecimal totalAdjAmount;
	@Prop(desc = "Line adjustments", edi = "CAS", objType = ObjType.ADJUSTMENT)
	private List<Adjustment> adjs;
	@Prop(desc = "Related service-specific identifiers that were used in the process of adjudicating this service", edi = "REF", objType = ObjType.REF)
	private List<Reference> serviceIds;
	@Prop(refType = HEALTHCARE_POLICY_IDENTIFICATION)
	private String healthcarePolicyId;
	@Prop(desc = "Rendering provider identifiers", edi = "REF", objType = ObjType.REF)
	private List<Reference> renderingProviderIds;
	/**
	 * Also derived, taken from ServiceLine.getAllowedAmount instead of being read directly from
	 * the supplementalAmts list.
	 */
	@Prop (isDerived = true, desc = "Allowed amount -- this is one of the amounts from the list of supplemental amounts")
	private BigDecimal allowedAmount;
	@Prop(desc = "Supplemental amounts, such as allowed amount, deduction amount, etc.", edi = "AMT", objType = ObjType.AMOUNT)
	private List<Amount> supplementalAmts;
	@Prop(desc = "Supplemental quantities", edi = "QTY", objType = ObjType.QUANTITY)
	private List<Quantity> supplementalQties;
	@Prop(desc = "Remark codes", edi = "LQ", typeName = "String", codeLookupQuery="type=carc_rarc&search=cat:rarc")
	private List<String> remarkCodes;

	/**
	 * Delegating to an empty ServiceLine sends a data-less instance through the same field
	 * preparation as a populated one.
	 */
	public PaymentLineCsv() {
		this(new ServiceLine());
	}

	/**
	 * The line must be non-null, because every field is read from it without a check.
	 */
	public PaymentLineCsv(ServiceLine line) {
		this.chargeAmount = line.chargeAmount();
		this.paidAmount = line.paidAmount();
		this.unitCount = line.unitCount();
		this.originalUnitCount = line.originalUnitCount();
		this.serviceDateFrom = line.serviceDateFrom();
		this.serviceDateTo = line.serviceDateTo();
		this.healthcarePolicyId = line.healthcarePolicyId();
		// The original procedure below is prepared the same way, with the PROCEDURE primary code
		// type.
		this.procedure = prepCodeEnt(line.procedure(), PROCEDURE);
		this.drugCode = codeFromCodeEnt(line.drug());
		this.revenueCode = codeFromCodeEnt(line.revenueCode());
		this.originalProcedure = prepCodeEnt(line.originalProcedure(), PROCEDURE);
		this.originalDrugCode = codeFromCodeEnt(line.originalDrug());
		this.originalRevenueCode = codeFromCodeEnt(line.originalRevenueCode());
		// Both derived amounts are computed by ServiceLine at construction time, so later changes
		// to the line's adjustments are not reflected here.
		this.totalAdjAmount = line.getTotalAdjustmentAmount();
		this.allowedAmount = line.getAllowedAmount();
		// Each list gets a fresh empty element of its own element type as the prepList template.
		this.adjs = prepList(line.adjustments(), new Adjustment());
		this.controlNumber = line.sourceLineId();
		this.serviceIds = prepList(line.serviceIds(), new Reference());
		this.renderingProviderIds = prepList(line.renderingProviderIds(), new Reference());
		this.supplementalAmts = prepList(line.supplementalAmounts(), new Amount());
		this.supplementalQties = prepList(line.supplementalQuantities(), new Quantity());
		// Remark codes are plain strings, so no template element is passed and null is used
		// instead.
		this.remarkCodes = CsvUtils.prepList(line.remarkCodes(), null);
	}

}
