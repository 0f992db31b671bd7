package hdi.codeent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.codeedit.CodeEditRule;
import hdi.model.enumtype.ModifierType;
import hdi.model.enumtype.ProcType;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NormalizedCodeEntityTest {

    @Test
    void mergeAddsNewModifiersWithoutChangingTheSourceAndRefreshesSearchWords() {
        CodeEntity first = procedure("25");
        first.editsHolder(new CodeEditRule().ptpCodes(List.of("97140")));
        CodeEntity second = procedure("25", "59");
        second.desc("Office visit");

        NormalizedCodeEntity normalized = new NormalizedCodeEntity(first);
        assertEquals(PrimaryCodeType.PROCEDURE, normalized.type());
        assertEquals(ProcType.CPT, normalized.subType());
        assertTrue(normalized.searchWords().containsAll(Set.of("code:99213", "25", "97140", "cat:procedure")));

        normalized.merge(second);
        assertEquals(Set.of("25", "59"), normalized.modifierCodes());
        assertEquals(Set.of("25"), first.modifierCodes());
        assertEquals("Office visit", normalized.desc());
        assertTrue(normalized.searchWords().containsAll(Set.of("59", "office", "visit")));
    }

    private static CodeEntity procedure(String... modifiers) {
        CodeEntity codeEnt = new CodeEntity(PrimaryCodeType.PROCEDURE, ProcType.HCPCS, "99213");
        for (String modifier : modifiers) {
            codeEnt.addModifier(new CodeEntity(PrimaryCodeType.MODIFIER, ModifierType.HCPCS_MODIFIER, modifier));
        }
        return codeEnt;
    }
}
