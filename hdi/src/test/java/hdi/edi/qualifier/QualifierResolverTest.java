/*
 * Checks that qualifier elements in parsed sample transactions come out as enum constants while
 * other elements keep their plain values. Each test names segment tags. The segments helper parses
 * a sample file or an inline interchange and gathers every matching segment, depth first through
 * child segments, as one rendered string. Assertions compare those strings by index, and the
 * indexes follow file order across all the requested tags. The last test also calls
 * QualifierResolver.resolveEnums directly, with no segment.
 */
package hdi.edi.qualifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.ParserBehindLicense;
import hdi.model.orgperson.GenderType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Qualifier elements resolved while the samples are parsed behind the license check: each segment
 * is rendered as "TAG name=value ...", a resolved qualifier as its enum class and constant.
 */
class QualifierResolverTest {

  /**
   * Parses the whole input through ParserBehindLicense.parseAll and returns one string per segment
   * whose tag is among the given ones, in tree-walk order. An empty list means no segment matched.
   */
  static List<String> segments(EdiParser parser, String... tags) {
    List<String> found = new ArrayList<>();
    collect(ParserBehindLicense.parseAll(parser).segs(), List.of(tags), found);
    return found;
  }

  /**
   * Convenience form that opens the named sample through ParserBehindLicense.sample before
   * parsing.
   */
  static List<String> segments(String sample, String... tags) {
    return segments(new EdiParser(ParserBehindLicense.sample(sample)), tags);
  }

  /**
   * A matching segment is added before its own children are visited, and only then does the walk
   * move to the next sibling, so a matching child appears right after its parent.
   */
  private static void collect(List<EdiSeg> segs, List<String> tags, List<String> found) {
    for (EdiSeg seg : segs) {
      if (tags.contains(seg.typeAsString())) {
        found.add(seg.typeAsString() + " " + render(seg.eltSet().elts()));
      }
      collect(seg.childSegs(), tags, found);
    }
  }

  /**
   * Recursion covers composites: SV1's composite_medical_procedure_identifier renders as
   * "{product_or_service_id_qualifier=ProcType.HCPCS procedure_code=J1030 procedure_modifier=RT}".
   * A resolved qualifier prints as its enum's simple class name and constant; any other element
   * prints its val.
   */
  private static String render(List<Elt> elts) {
    return elts.stream().map(e -> e.name() + "=" + (e.dataType() == DataType.ELT_SET ? "{" + render(e.eltSet().elts()) + "}"
        : e.dataType() == DataType.QUALIFIER ? e.qualifier().getClass().getSimpleName() + "." + e.qualifier().name()
        : e.val())).collect(Collectors.joining(" "));
  }

  @Test
  void claimQualifiersResolveToTheirEnums() {
    // The indexes used below count the segments of all eight tags together in file order, so
    // adding a tag, or a matching segment to the sample, shifts them.
    List<String> segs = segments("837p.edi", "BHT", "NM1", "SBR", "DMG", "PRV", "SV1", "LIN", "CTP");
    assertEquals("BHT hierarchical_structure_code=0019 transaction_set_purpose_code=00 "
        + "originator_application_transaction_id=BATCH0001 transaction_set_creation_date=20240115 "
        + "transaction_set_creation_time=1230 transaction_type_code=ClaimOrEncounterIdentifierType.CHARGEABLE", segs.get(0));
    // The entity, entity type and id code qualifiers resolve, while the organization name and the
    // NPI itself stay strings.
    assertEquals("NM1 entity_identifier_code=EntityRole.BILLING_PROVIDER entity_type_qualifier=EntityType.BUSINESS "
        + "last_or_organization_name=SUNSHINE FAMILY CLINIC identification_code_qualifier=IdentificationType.NPI "
        + "identification_code=1234567893", segs.get(4));
    assertEquals("SBR payer_responsibility_sequence_number_code=PayerRespSequenceType.PRIMARY "
        + "individual_relationship_code=RelationshipType.SELF insured_group_or_policy_number=GRP12345 "
        + "claim_filing_indicator_code=InsurancePlanType.COMMERCIAL", segs.get(5));
    // The date format qualifier resolves, and the birth date value comes out in ISO form rather
    // than as the raw digits.
    assertEquals("DMG date_time_period_format_qualifier=DateFormatType.DATE birth_date=1980-01-15 "
        + "gender_code=GenderType.MALE", segs.get(7));
    assertEquals("PRV provider_code=BI reference_identification_qualifier=ReferenceType.PROVIDER_TAXONOMY "
        + "provider_taxonomy_code=207Q00000X", segs.get(3));
    // Line-level qualifiers resolve even when nested: a procedure qualifier inside SV1's
    // composite, the NDC qualifier on LIN and a unit code inside CTP's composite; the diagnosis
    // pointers stay plain values.
    assertEquals(List.of("SV1 composite_medical_procedure_identifier={product_or_service_id_qualifier=ProcType.HCPCS "
            + "procedure_code=J1030 procedure_modifier=RT} line_item_charge_amount=100 unit_or_basis_for_measurement_code="
            + "UnitType.UNIT service_unit_count=1 composite_diagnosis_code_pointer={diagnosis_code_pointer=1 "
            + "second_diagnosis_code_pointer=3}",
        "LIN product_or_service_id_qualifier=DrugIdentificationType.NDC national_drug_code=12345678901",
        "CTP national_drug_unit_count=2 composite_unit_of_measure={unit_or_basis_for_measurement_code=UnitType.UNIT}"),
        segs.subList(12, 15));
  }

  /**
   * HI composites try diagnoses, then procedures, then UB codes; the code list qualifier of other
   * segments (TOO) is not resolved.
   */
  @Test
  void healthCareCodeQualifiersOnlyInHi() {
    // Each HI string is split on spaces and only the code_list_qualifier_code entries are kept.
    // The greedy ".*=" removes everything up to the last '=', leaving "EnumClass.CONSTANT". Nine
    // HI segments yield eleven qualifiers, so at least one of them carries more than one
    // composite.
    assertEquals(List.of("DiagType.ICD_10_PRINCIPAL", "DiagType.ICD_10_ADMITTING", "DiagType.ICD_10", "DiagType.ICD_10",
            "ProcType.ICD_10_PCS_PRINCIPAL", "ProcType.ICD_10_PCS", "UbCodeType.OCCURRENCE_SPAN", "UbCodeType.OCCURRENCE",
            "UbCodeType.VALUE", "UbCodeType.VALUE", "UbCodeType.CONDITION"),
        segments("837i.edi", "HI").subList(0, 9).stream().flatMap(hi -> List.of(hi.split(" ")).stream())
            .filter(e -> e.contains("code_list_qualifier_code=")).map(e -> e.replaceAll(".*=", "")).toList());
    // In TOO the element of the same name keeps the raw code JP.
    assertEquals("TOO code_list_qualifier_code=JP industry_code=3 tooth_surface={tooth_surface_code=M "
        + "tooth_surface_code_2=O}", segments("837d.edi", "TOO").get(0));
  }

  /**
   * Service id qualifiers try procedures, then the revenue code, then drugs.
   */
  @Test
  void serviceIdQualifiers() {
    // Inline interchange with ':' as the component separator, so "NU:0450" and "N4:12345678901"
    // each split into a qualifier and a code inside the SVC composite. It is read from a
    // StringReader rather than a sample file.
    String edi = "ISA*00*          *00*          *ZZ*SUBMITTERID    *ZZ*RECEIVERID     *240115*1230*^*00501*000000101*0*T*:~"
        + "ST*835*0001*005010X221A1~CLP*PCN1*1*100*80**12*C1~SVC*NU:0450*60*50~SVC*N4:12345678901*40*30~"
        + "CAS*OA*23*10~SE*6*0001~";
    // NU resolves to UbCodeType.REVENUE_CODE and N4 to DrugIdentificationType.NDC, both past the
    // procedure types that are tried first; the CAS group code OA resolves to AdjustmentGroup.
    assertEquals(List.of("SVC composite_medical_procedure_identifier={product_or_service_id_qualifier=UbCodeType.REVENUE_CODE "
            + "procedure_code=0450} line_item_charge_amount=60 line_item_provider_payment=50",
        "SVC composite_medical_procedure_identifier={product_or_service_id_qualifier=DrugIdentificationType.NDC "
            + "procedure_code=12345678901} line_item_charge_amount=40 line_item_provider_payment=30",
        "CAS claim_adjustment_group_code=AdjustmentGroup.OTHER_ADJUSTMENT adjustment_reason_code=23 adjustment_amount=10"),
        segments(new EdiParser(new StringReader(edi)), "SVC", "CAS"));
  }

  /**
   * Names outside the whitelist, and codes that no enum knows, stay plain strings; rules restricted
   * to a segment type need the segment. Repetition indexes ("_2") are ignored.
   */
  @Test
  void otherElementsAndUnknownCodesStayStrings() {
    // Resolved codes sit beside ones left as strings: credit_or_debit_flag_code,
    // payment_format_code and both dfi_id_number_qualifier values stay raw.
    // account_number_qualifier_2 resolves like its first occurrence.
    assertEquals("BPR transaction_handling_code=TransactionHandlingCode.REMITTANCE_ONLY total_actual_provider_payment_amt=430 "
        + "credit_or_debit_flag_code=C payment_method_code=PaymentMethodType.ACH payment_format_code=CCP "
        + "dfi_id_number_qualifier=01 dfi_identification_number=011000015 account_number_qualifier="
        + "AccountNumberQualifier.DEMAND_DEPOSIT account_number=123456789 originating_company_identifier=1512345678 "
        + "dfi_id_number_qualifier_2=01 dfi_identification_number_2=031000053 account_number_qualifier_2="
        + "AccountNumberQualifier.DEMAND_DEPOSIT receiver_or_provider_acct_number=987654321 "
        + "check_issue_or_eft_effective_date=20240220", segments("835.edi", "BPR").get(0));
    // The REF and DTP qualifiers 38 and 007 stay text, while the date format qualifier in the same
    // DTP resolves and its date is reformatted.
    assertEquals(List.of("REF reference_identification_qualifier=38 master_policy_number=POLICY123",
        "DTP date_time_qualifier=007 date_time_period_format_qualifier=DateFormatType.DATE effective_date=2024-04-01"),
        segments("834.edi", "REF", "DTP").subList(0, 2));

    QualifierResolver resolver = new QualifierResolver();
    // With no segment, a spaced and capitalised element name still reaches the gender rule, and
    // "F" maps to GenderType.FEMALE.
    assertEquals(GenderType.FEMALE, resolver.resolveEnums(null, "Patient Gender Code", "F"));
    // The code list qualifier rule is tied to a segment type, so with a null segment ABK is not
    // resolved and null comes back.
    assertNull(resolver.resolveEnums(null, "code_list_qualifier_code", "ABK"));
  }
}
