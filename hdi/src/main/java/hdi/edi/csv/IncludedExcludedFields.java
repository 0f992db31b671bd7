/*
 * Builds two pieces of CSV configuration for a transaction type: the set of field-name patterns to
 * leave out of the columns, and the per-object field lists registered on a ConversionSchema.
 * getExcludedFields starts from the global patterns and then adds comma-separated lists, each
 * prefixed with an object name, for payments or claims. Claims also get entries from DictMgr.
 * populateObjectSchemas first registers schemas shared by all types, then claim-only schemas, with
 * the institutional (INST) branch differing from other claim types in which fields providers and
 * facilities keep.
 */
package hdi.edi.csv;

import hdi.edi.dict.DictMgr;
import hdi.edi.parser.TransactionType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class to manage what fields should show up as columns.
 */
public class IncludedExcludedFields {
    /**
     * Applied to every transaction type; these are copied first, so they lead the insertion order
     * of the returned set.
     */
    private static final Set<String> globalExcludedFields = Set.of(
            "*provider*gender*",
            "*provider*BirthDate*",
            "*pay*gender*",
            "*Pay*BirthDate",
            "*pa*taxonomy*",
            "*entityRole*",
            "*taxonomyType*",
            "*desc",
            "*Categories",
            "*Procedure*Type",
            "*Procedure*Amount",
            "*ProcedureModifier*Modifiers",
            "*Adj*Reason"
    );
    /**
     * These strings are parsed by CsvUtils.stringListToSet. It splits on commas, strips whitespace
     * around each entry and drops repeats, so "EntityType, TaxId" yields "EntityType" and "TaxId".
     */
    private static final String billingProvExcludedFields = "EntityType, CommunicationNumber";
    private static final String payerPayeeExcludedFields = "EntityType, TaxId, FirstName, MiddleName";
    private static final String paymentPatSubProvExcludedFields = "EntityType,AdditionalIds,TaxId,ContactName,CommunicationNumber,Address, ProviderTaxonomy,BirthDate,Gender, contacts";
    /**
     * The repeated EntityType and TaxId entries collapse to one each when parsed into a set.
     */
    private static final String paymentCrossoverExcludedFields = "EntityType, TaxId, FirstName, MiddleName,EntityType,AdditionalIds,TaxId,ContactName,CommunicationNumber,Address, ProviderTaxonomy,BirthDate,Gender, contacts";
    private static final String paymentRenderingProvExcludedFields = "EntityType,TaxId,ContactName,CommunicationNumber, Address, ProviderTaxonomy,BirthDate,Gender";
    private static final String codeEntAlwaysExcluded = "EnumName, Type,subType,DescFromClaim, Amount,FormattedCode, OccurrenceDate, occurrenceEndDate, PresentOnAdmissionIndicator, amount, IssuingOrg, StartDate, EndDate, DescFromClaim, fullDesc, ShortDesc, instructionDesc, desc";
    /**
     * Entries such as "PayerContact*" keep their asterisk and only gain the object prefix, giving
     * "SubscriberPayerContact*".
     */
    private static final String subscriberExcluded = "insurancePlanType, PayerContact*, PayerClaimControlNumber, Contacts, payerPaidAmount, nonCoveredAmount, remainingPatientLiabilityAmount,adjustment*,provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName,*ProviderTaxonomy,*EntityType,PayerPriorAuthorizationNumber,PayerReferralNumber,PayerPredeterminationOfBenefitsIdentifier";
    private static final String patientExcluded = "insurancePlanType, PayerContact*, PayerClaimControlNumber, Contacts, payerPaidAmount, nonCoveredAmount, remainingPatientLiabilityAmount,adjustment*,provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName,*ProviderTaxonomy,*EntityType,PayerPriorAuthorizationNumber,PayerReferralNumber,PayerPredeterminationOfBenefitsIdentifier,IdentificationType,Identifier,payer*,*taxId, GroupOrPolicyNumber, GroupName,ClaimFilingIndicatorCode ";
    private static final String otherSubExcluded = "insurancePlanType, PayerContact*, Contacts, provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName,EntityType,*ProviderTaxonomy,*EntityType,*BirthDate,*Gender,*DeathDate,*Weight,*pregnancy*,Adjustment*Reason,PayerPriorAuthorizationNumber,PayerReferralNumber,PayerPredeterminationOfBenefitsIdentifier";
    private static final String providerNameFields = "identifier,lastNameOrOrgName,firstName,middleName";

    /**
     * Returns a new mutable LinkedHashSet on each call, so callers may add to it without touching
     * the constants. transactionType must not be null: the equality test at the first branch
     * tolerates null, but the isClaim() call that follows does not.
     */
    public static Set<String> getExcludedFields(TransactionType transactionType) {
        Set<String> fields = new LinkedHashSet<>(globalExcludedFields);

        // The payment and claim additions are independent checks. A type matching neither gets
        // only the global patterns.
        if (transactionType == TransactionType.PAYMENT) {
            fields.addAll(prefixFields("Payer", payerPayeeExcludedFields));
            fields.addAll(prefixFields("Payee", payerPayeeExcludedFields));

            // The same exclusion list is applied to both CrossoverCarrier and CorrectedPayer.
            fields.addAll(prefixFields(
                    "CrossoverCarrier",
                    paymentCrossoverExcludedFields));
            fields.addAll(prefixFields(
                    "CorrectedPayer",
                    paymentCrossoverExcludedFields
            ));
            fields.addAll(prefixFields("Patient", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("Subscriber", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("CorrectedPatient", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("OtherSubscriber", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("ServiceProvider", paymentRenderingProvExcludedFields));
        }

        // Each role gets its own list, so one field name can be dropped for Patient and kept for
        // Subscriber. For example, "GroupName" is in patientExcluded but not in
        // subscriberExcluded.
        if (transactionType.isClaim()) {
            // Billing provider
            fields.addAll(prefixFields("BillingProvider", billingProvExcludedFields));
            // Subscriber
            fields.addAll(prefixFields("Subscriber", subscriberExcluded));
            // OtherSubscriber
            fields.addAll(prefixFields("OtherSubscriber", otherSubExcluded));
            // Patient
            fields.addAll(prefixFields("Patient", patientExcluded));

            // The ClaimCsv call passes null as its third argument. The ClaimLineCsv call at the
            // next line passes "Line".
            fields.addAll(DictMgr.getExcludedFieldsForTransaction(ClaimCsv.class, transactionType, null));
            fields.addAll(DictMgr.getExcludedFieldsForTransaction(ClaimLineCsv.class, transactionType, "Line"));
        }

        return fields;
    }

    /**
     * A single instance is shared by every key passed to addDefaultProviderSchema, rather than a
     * new one per key.
     */
    private static final ObjectConversionSchema DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA =
            new ObjectConversionSchema(
                    "identifier,lastNameOrOrgName,firstName,middleName,additionalIds"
            );

    /**
     * Shared schemas are registered before the claim-only ones. For claims, "procedure" is
     * registered a second time below with descFromClaim added to its field list.
     */
    public static void populateObjectSchemas(ConversionSchema conversionSchema, TransactionType transactionType) {
        conversionSchema.addObjectSchema("procedure", "code, modifiers");
        conversionSchema.addObjectSchema("originalProcedure", "code, modifiers");

        // Default code entity schemas
        conversionSchema.addDefaultEntObjectSchema("modifier", "providerTaxonomy", "drug");
        conversionSchema.addDefaultEntObjectSchema("facility");

        if (transactionType.isClaim()) {
            // Claim only fields
            conversionSchema.addObjectSchema("procedure", "code, modifiers, descFromClaim");

            addDefaultProviderSchema(conversionSchema, "referringProvider", "supervisingProvider", "operatingPhysician",
                    "otherOperatingPhysician");
            conversionSchema.addObjectSchema("orderingProvider",
                    "identifier,lastNameOrOrgName,firstName,middleName,additionalIds,address,contacts");
            conversionSchema.addObjectSchema("ambulancePickUp", "address");
            conversionSchema.addObjectSchema("ambulanceDropOff", "lastNameOrOrgName,address");
            conversionSchema.addDefaultEntObjectSchema("condition");

            // INST claims give renderingProvider the default provider fields, which lack
            // providerTaxonomy. Other claim types list providerTaxonomy explicitly for
            // renderingProvider and add contacts to serviceFacility.
            if (transactionType == TransactionType.INST) {
                conversionSchema.addDefaultEntObjectSchema("principalDiag", "admittingDiag", "reasonForVisitDiag", "externalCauseOfInjuryDiag", "drg",
                        "revenueCode");
                conversionSchema.addObjectSchema("otherDiag", "code, presentOnAdmissionIndicator");
                conversionSchema.addObjectSchema("principalProcedure", "code, occurrenceDate");
                conversionSchema.addObjectSchema("otherProcedure", "code, occurrenceDate");
                conversionSchema.addObjectSchema("occurrence", "code, occurrenceDate");
                conversionSchema.addObjectSchema("occurrenceSpan", "code, occurrenceDate, occurrenceEndDate");
                conversionSchema.addObjectSchema("valueInfo", "code, amount");

                conversionSchema.addObjectSchema("attendingProvider",
                        "identifier,lastNameOrOrgName,firstName,middleName,providerTaxonomy,additionalIds");
                addDefaultProviderSchema(conversionSchema, "renderingProvider");
                conversionSchema.addObjectSchema("serviceFacility", "identifier,lastNameOrOrgName,additionalIds,address");
            } else {
                conversionSchema.addObjectSchema("renderingProvider",
                        "identifier,lastNameOrOrgName,firstName,middleName,providerTaxonomy,additionalIds");
                conversionSchema.addObjectSchema("serviceFacility",
                        "identifier,lastNameOrOrgName,additionalIds,address,contacts");

                conversionSchema.addObjectSchema("purchasedServiceProvider", "identifier,additionalIds");
                conversionSchema.addDefaultEntObjectSchema("diag", "anesthesiaProcedure");
            }
        }
    }

    /**
     * Each key receives the same DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA. Passing no keys
     * registers nothing.
     */
    public static void addDefaultProviderSchema(ConversionSchema conversionSchema, String... objectKeys) {
        for (String objectKey : objectKeys) {
            conversionSchema.addObjectSchema(objectKey, DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA);
        }
    }

    /**
     * Blank or null input parses to an empty set, so the result is empty.
     */
    static Set<String> prefixFields(String prefix, String fieldsList) {
        return prefixFields(prefix, CsvUtils.stringListToSet(fieldsList));
    }

    /**
     * Insertion order of the input is kept. Prefixed names that collide are stored once.
     */
    static Set<String> prefixFields(String prefix, Collection<String> fields) {
        Set<String> prefixedFields = new LinkedHashSet<>();
        for (String f : fields) {
            prefixedFields.add(prefixField(prefix, f));
        }
        return prefixedFields;
    }

    /**
     * Plain concatenation with no separator and no case change. For example, "Payee" and "TaxId"
     * give "PayeeTaxId", while "Patient" and "*taxId" give "Patient*taxId".
     */
    static String prefixField(String prefix, String field) {
        return prefix + field;
    }
}
