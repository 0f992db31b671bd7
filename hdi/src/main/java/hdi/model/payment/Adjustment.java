/*
 * Holds one claim adjustment whose fields are tied to CAS element positions for the EDI mapper and
 * are exposed to Jackson through field visibility. The setters normalize input: the reason code is
 * stripped and the quantity passes through NumbersUtils. Group and index are kept out of EDI
 * element mapping. The static sumAdjustments totals amounts across entries and relies on
 * amountOrZero, so entries with no amount add nothing.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Adjustment {

    public final static EdiObjectMapper<Adjustment> mapper = new EdiObjectMapper<>();

    /**
     * Position of this entry; it is kept out of toString, EDI elements, JSON and persistence, and
     * it is still part of equals and hashCode.
     */
    @Getter @Setter
    @ToString.Exclude
    @EdiElt.Exclude
    @JsonIgnore
    @Transient
    private int index;

    @Getter @Setter
    @EdiElt.Exclude
    @Prop(edi = "CAS01", desc = "Claim adjustment group code as a string constant (enum)")
    private AdjustmentGroup group;

    @Getter
    @Prop(edi = "CAS02", desc = "Claim adjustment reason code", codeLookupQuery = "type=carc_rarc&search=cat:carc")
    private String reasonCode;

    public Adjustment reasonCode(String reasonCode) {
        // Stripping matters because sumAdjustments compares codes with exact equals, so a padded "
        // 45" would otherwise never match a filter of "45".
        this.reasonCode = StringUtils.strip(reasonCode);
        return this;
    }

    @Getter @Setter
    private CodeEntity reason;

    @Getter
    @Prop(edi = "CAS03", desc = "Adjustment amount")
    private BigDecimal amount;

    public BigDecimal amountOrZero() {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    @Getter
    @Prop(edi = "CAS04", desc = "Adjustment quantity")
    private BigDecimal quantity;

    public void quantity(BigDecimal quantity) {
        this.quantity = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    public String reasonDescription() {
        // Returns an empty string rather than null when there is no reason entity or it has no
        // description, so callers can concatenate the result directly.
        String desc = "";
        if (this.reason != null && this.reason.desc() != null)
            desc = this.reason.desc();
        return desc;
    }

    public static BigDecimal sumAdjustments(Collection<Adjustment> adjustments, String reasonCode) {
        var totalAdjustmentAmount = BigDecimal.ZERO;
        if (adjustments != null) {
            for (Adjustment adjustment : adjustments) {
                // A blank or null reasonCode means no filter, so every entry counts. Otherwise
                // only exact, case-sensitive matches count: with amounts 10 (code "45") and 5
                // (code "2"), filter "45" gives 10 and filter null gives 15, and a null collection
                // gives 0.
                if (!StringUtils.isBlank(reasonCode) && !reasonCode.equals(adjustment.reasonCode))
                    continue;
                totalAdjustmentAmount = totalAdjustmentAmount.add(adjustment.amountOrZero());
            }
        }
        return totalAdjustmentAmount;
    }
}
