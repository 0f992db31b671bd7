package hdi.edi.qualifier;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.QuantityType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.EntityType;
import hdi.model.orgperson.GenderType;
import hdi.model.patientsubscriber.PayerRespSequenceType;
import hdi.model.patientsubscriber.RelationshipType;
import hdi.model.payment.AccountNumberQualifier;
import hdi.model.payment.AdjustmentGroup;
import hdi.model.payment.ClaimStatus;
import hdi.model.payment.InsurancePlanType;
import hdi.model.payment.PaymentMethodType;
import hdi.model.payment.TransactionHandlingCode;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the string value of a qualifier element into its qualifier enum. Each Elt creates its own
 * instance, so the rules must be kept static and construction must stay cheap.
 * <p>
 * Only whitelisted element names are resolved: code that reads raw strings (PER qualifiers in
 * ContactInfo, for example) would break if an element were resolved by mistake. A rule matches an
 * element name by suffix, ignoring case, so implementation-guide prefixes such as
 * "subscriber_gender_code" still match; some rules apply only to the segment types they name. The
 * first matching rule decides: its look-ups are tried in order and an unknown code gives null.
 */
public class QualifierResolver {

    private interface Lookup {
        EdiQualifier fromEdi(String code);
    }

    private record Rule(Set<String> segTypes, List<String> nameSuffixes, List<Lookup> lookups) {

        boolean matches(String segType, String name) {
            if (!segTypes.isEmpty() && (segType == null || !segTypes.contains(segType))) {
                return false;
            }
            for (String suffix : nameSuffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final Set<String> ANY_SEG = Set.of();

    private static final List<Rule> RULES = List.of(
            // DTP02, DTM05, DMG01, PAT05, HI0x-3: the next element is parsed as a date, time or range
            rule(ANY_SEG, List.of("date_time_period_format_qualifier"), DateFormatType::fromEdi),
            // NM101, N101
            rule(ANY_SEG, List.of("entity_identifier_code"), EntityRole::fromEdi),
            // NM102
            rule(ANY_SEG, List.of("entity_type_qualifier"), EntityType::fromEdi),
            // NM108, N103
            rule(ANY_SEG, List.of("identification_code_qualifier"), IdentificationType::fromEdi),
            // REF01, PRV02 (PXC: provider taxonomy)
            rule(ANY_SEG, List.of("reference_identification_qualifier"), ReferenceType::fromEdi),
            // C003-1 of SV1, SV2, SV3, SVC (01 and 06), SVD, and LIN02: procedures, revenue codes (NU)
            // and drugs (N4 NDC); the three code lists do not overlap
            rule(ANY_SEG, List.of("product_or_service_id_qualifier"),
                    ProcType::fromEdi, QualifierResolver::revenueCodeFromEdi, DrugIdentificationType::fromEdi),
            // HI0x-1 (C022): diagnoses, ICD-PCS/HCPCS procedures, occurrence, span, condition and value codes, DRG
            rule(Set.of("HI"), List.of("code_list_qualifier_code"),
                    DiagType::fromEdi, ProcType::fromEdi, UbCodeType::fromEdi),
            // DMG03
            rule(ANY_SEG, List.of("gender_code"), GenderType::fromEdi),
            // SBR01
            rule(ANY_SEG, List.of("payer_responsibility_sequence_number_code"), PayerRespSequenceType::fromEdi),
            // SBR02, PAT01, INS02
            rule(ANY_SEG, List.of("individual_relationship_code"), RelationshipType::fromEdi),
            // BHT06
            rule(Set.of("BHT"), List.of("transaction_type_code"), ClaimOrEncounterIdentifierType::fromEdi),
            // BPR04
            rule(Set.of("BPR"), List.of("payment_method_code"), PaymentMethodType::fromEdi),
            // SV103, SV204, CTP05-1
            rule(ANY_SEG, List.of("unit_or_basis_for_measurement_code"), UnitType::fromEdi),
            // The rules below feed String targets only (the mapper writes their ediValue back) and
            // give qualifier-typed segment JSON and qualifier look-ups.
            // DTP01, DTM01
            rule(Set.of("DTP", "DTM"), List.of("date_time_qualifier"), DateType::fromEdi),
            // AMT01
            rule(Set.of("AMT"), List.of("amount_qualifier_code"), AmountType::fromEdi),
            // QTY01
            rule(Set.of("QTY"), List.of("quantity_qualifier"), QuantityType::fromEdi),
            // CLP02; restricted because 277 STC01-2 "health_care_claim_status_code" is another code list
            rule(Set.of("CLP"), List.of("claim_status_code"), ClaimStatus::fromEdi),
            // SBR09, CLP06
            rule(ANY_SEG, List.of("claim_filing_indicator_code"), InsurancePlanType::fromEdi),
            // BPR01; BPR08, BPR14
            rule(Set.of("BPR"), List.of("transaction_handling_code"), TransactionHandlingCode::fromEdi),
            rule(Set.of("BPR"), List.of("account_number_qualifier"), AccountNumberQualifier::fromEdi),
            // ST01 (and AK2/IK2 of acknowledgments)
            rule(ANY_SEG, List.of("transaction_set_identifier_code"), TransactionSetType::fromEdi),
            // CAS01
            rule(Set.of("CAS"), List.of("claim_adjustment_group_code"), AdjustmentGroup::fromEdi));

    private static Rule rule(Set<String> segTypes, List<String> nameSuffixes, Lookup... lookups) {
        return new Rule(segTypes, nameSuffixes, List.of(lookups));
    }

    /**
     * Only the revenue code qualifier (NU) of the UB code types belongs in a service id composite.
     */
    private static EdiQualifier revenueCodeFromEdi(String code) {
        return UbCodeType.fromEdi(code) == UbCodeType.REVENUE_CODE ? UbCodeType.REVENUE_CODE : null;
    }

    /**
     * @return the qualifier for the element's value, or null when the element is not a qualifier
     */
    public EdiQualifier resolveEnums(EdiSeg seg, String eltName, Object val) {
        if (!(val instanceof String code) || StringUtils.isBlank(code) || StringUtils.isBlank(eltName)) {
            return null;
        }
        String name = normalizeName(eltName);
        String segType = seg == null ? null : seg.typeAsString();
        for (Rule rule : RULES) {
            if (rule.matches(segType, name)) {
                code = code.strip();
                for (Lookup lookup : rule.lookups()) {
                    EdiQualifier qualifier = lookup.fromEdi(code);
                    if (qualifier != null) {
                        return qualifier;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Lower case with "_" for spaces, "-" and "/"; a "##..." suffix and a repetition index such as
     * "_2" are dropped.
     */
    private static String normalizeName(String eltName) {
        String name = StringUtils.substringBefore(eltName.strip(), Elt.SPECIAL_NAME_SUFFIX_DELIM).toLowerCase(Locale.ROOT);
        name = StringUtils.replaceChars(name, " -/", "___");
        int end = name.length();
        while (end > 0 && Character.isDigit(name.charAt(end - 1))) {
            end--;
        }
        if (end < name.length() && end > 0 && name.charAt(end - 1) == '_') {
            name = name.substring(0, end - 1);
        }
        return name;
    }
}
