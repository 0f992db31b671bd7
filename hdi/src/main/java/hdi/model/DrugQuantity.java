package hdi.model;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.model.enumtype.UnitType;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Drug quantity of a service line, mapped from the CTP segment of loop 2410: CTP04 is the
 * quantity and the CTP05 composite holds the unit.
 */
@Getter
@ToString
@Accessors(fluent = true)
public class DrugQuantity {

    @EdiElt(value = "national_drug_unit_count", pos = 4)
    private BigDecimal drugQuantity;

    @EdiElt(pos = 5)
    private UnitTypeHolder unitTypeHolder;

    /**
     * CTP05 (C001 composite unit of measure); only its first component is used.
     */
    @Getter
    @ToString
    @Accessors(fluent = true)
    public static class UnitTypeHolder {
        @EdiElt(value = "unit_or_basis_for_measurement_code", pos = 1)
        private UnitType unitType;
    }
}
