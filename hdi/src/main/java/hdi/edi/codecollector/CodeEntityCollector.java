package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Walks a segment tree and collects every recognised code into one holder, linking each code back
 * to its elt set, its code elt and the parent segment.
 */
public class CodeEntityCollector {

    public CodeEntityHolder processEdi(List<EdiSeg> segs) {
        CodeEntityHolder codeEntityHolder = new CodeEntityHolder();

        processEdi(segs, codeEntityHolder);

        return codeEntityHolder;
    }

    /**
     * Depth-first: a segment's own elt set is handled before its children. childSegs() must not be
     * null.
     */
    public void processEdi(List<EdiSeg> segs, CodeEntityHolder codeEntityHolder) {
        for (EdiSeg seg : segs) {
            if (seg.eltSet() != null) {
                processEltSet(seg.eltSet(), codeEntityHolder);
            }

            if (!seg.childSegs().isEmpty()) {
                processEdi(seg.childSegs(), codeEntityHolder);
            }
        }
    }

    private final EdiObjectMapper<CodeEntity> codeEntityMapper = new EdiObjectMapper<>();

    private void processEltSet(EltSet eltSet, CodeEntityHolder codeEntityHolder) {
        // First look for an elt with a qualifier directly on the elt set
        EdiQualifier qualifier = null;
        String code = null;
        int i = 0;
        Elt eltWithCode = null;

        List<CodeEntity> codeEntitiesForThisEltSet = new ArrayList<>();
        
        // Only elts before the first qualifier that is directly followed by a string elt are
        // visited. Nested elt sets after that pair are not recursed into here.
        for (Elt elt : eltSet.elts()) {
        	if (elt.dataType() == DataType.QUALIFIER) {
                qualifier = elt.qualifier();

                // i is the position of the current elt, so i + 1 is the elt right after the
                // qualifier.
                eltWithCode = eltSet.eltByIndex(i + 1);
                if (eltWithCode != null && eltWithCode.dataType() == DataType.STR) {
                    code = eltWithCode.valAsStr();
                    break;
                }
            } else if (elt.dataType() == DataType.ELT_SET) {
            	processEltSet(elt.eltSet(), codeEntityHolder);
            }

            i++;
        }
        
        // A qualifier whose next elt is not a string leaves code null, so no entity is created
        // from it.
        if (qualifier != null && code != null && qualifier.isMedicalCode()) {
            CodeEntity codeEntity = new CodeEntity(qualifier, code);
            codeEntityMapper.populateObject(codeEntity, eltSet);
            
            // Save the CodeEntity object reference
            codeEntity = codeEntityHolder.add(codeEntity);
            eltSet.codeEntity(codeEntity); // this is a reference to the one in the holder
            eltWithCode.codeEntity(codeEntity);

            // Handle modifiers
            if (codeEntity.subType() instanceof ProcType) {
                // Modifiers are only read after mapFromEdi has run over the elts.
                codeEntity.mapFromEdi(eltSet.elts());

                // Add modifiers to the holder
                if (codeEntity.modifiers() != null) {
                    codeEntitiesForThisEltSet.addAll(codeEntity.modifiers()); // add to list for use later
                    codeEntityHolder.addAll(codeEntity.modifiers());
                }
            }
            
            // The primary code is added after its modifiers, so parents receive the modifiers
            // first.
            codeEntitiesForThisEltSet.add(codeEntity);  // add to list for use later (if matched in eltset)
        }

        // Now we've looked at the eltsets and eltsets that might contain relevant stuff
        // Also look for other relevant elts and qualifiers, like stuff from format definitions
        for (Elt elt : eltSet.elts()) {
        	// Check if this elt matches known code names
        	CodeEntity codeEntity = attemptToIdentifyCodeByFieldName(elt);
        	
        	
            if (codeEntity != null) {
            	// Save the CodeEntity object reference
                codeEntityHolder.add(codeEntity);
                codeEntitiesForThisEltSet.add(codeEntity);
                elt.codeEntity(codeEntity);
            } 
        }
        
        
        // Pass the parsed code entities up to the parent segment's entity and consumer

        if (eltSet.parentSeg() != null
        		&& (eltSet.parentSeg().entity() != null
        			|| eltSet.parentSeg().codeEntityConsumer() != null)) {
        	for (var codeEnt : codeEntitiesForThisEltSet) {
        		if (eltSet.parentSeg().entity() != null)
        			eltSet.parentSeg().entity().addCodeEntityForSeg(codeEnt);
        		
        		if (eltSet.parentSeg().codeEntityConsumer() != null) 
        			eltSet.parentSeg().codeEntityConsumer().accept(codeEnt);
        	}
        }
    }

    /**
     * Only string elts qualify. Exact names are checked first. A name such as
     * "adjustment_reason_code_2" matches CARC by its prefix.
     */
    private CodeEntity attemptToIdentifyCodeByFieldName(Elt elt) {
        if (elt.dataType() != DataType.STR)
            return null;

        String nm = elt.name().toLowerCase(Locale.ROOT);
        // A blank value becomes null, and an entity is still returned with a null code.
        var code = StringUtils.stripToNull(elt.valAsStr());

        if ("revenue_code".equals(nm)) {
            return new CodeEntity(PrimaryCodeType.UB04_REVENUE_CODE, UbCodeType.REVENUE_CODE, code);
        } else if ("facility_type_code".equals(nm)) {
        	return new CodeEntity(PrimaryCodeType.FACILITY_TYPE, UbCodeType.FACILITY_TYPE, code);
        } else if ("place_of_service_code".equals(nm)) {
        	return new CodeEntity(PrimaryCodeType.FACILITY_TYPE, UbCodeType.PLACE_OF_SERVICE, code);
        } else if (StringUtils.endsWithIgnoreCase(nm, "frequency_code")) {
        	return new CodeEntity(PrimaryCodeType.FREQUENCY_CODE, UbCodeType.FREQUENCY_CODE, code);
        } else if (StringUtils.startsWithIgnoreCase(nm, "adjustment_reason_code")) {
        	return new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.CARC, code);
        } else if (StringUtils.equalsIgnoreCase(nm, "remark_code")) {
        	return new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.RARC, code);
        } 

        return null;
    }
}
