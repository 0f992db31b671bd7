package hdi;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Field names and dot-joined field paths. Paths are built with fieldPath, so compound constants
 * change when their parts change.
 */
public interface FieldNames {
  String DATA_SET = "dataSetName";
  String SEARCH_WORDS = "searchWords";
  String SEARCH_TEXT = "searchText";
  String CODE = "code";
  String FORMATTED_CODE = "formattedCode";
  String ID = "id";
  String NAME = "name";
  String TYPE = "type";
  String PERIOD_NAME = "period";
  String YEAR_MONTH_NAME = "yearMonthPeriod";
  /**
   * Alias, not a separate name: both resolve to "yearMonthPeriod", so renaming one renames both.
   */
  String YEAR_NAME = YEAR_MONTH_NAME;
  String LAST_OR_ORG = "lastNameOrOrgName";
  String ID_AND_NAME = "idName";
  String ID_NAME_ROLE = "idNameRole";
  String DESC = "description";
  String QUALIFIER = "subType";
  String QUAL_VAL = FieldNames.fieldPath(QUALIFIER, "val");
  String QUAL_TYPE = FieldNames.fieldPath(QUALIFIER, "class");
  String IDENTIFIER = "identifier";
  String ENTITY_ROLE = "entityRole";
  String BILLING_PROVIDER = "billingProvider";
  String BILLING_ID = fieldPath(BILLING_PROVIDER, IDENTIFIER);
  String BILLING_NAME = fieldPath(BILLING_PROVIDER, LAST_OR_ORG);
  String BILLING_SEARCH = fieldPath(BILLING_PROVIDER, SEARCH_WORDS);
  String BILLING_ID_NAME = fieldPath(BILLING_PROVIDER, ID_AND_NAME);
  /**
   * Already a dotted path, so CLAIM_PAYER_ID_NAME becomes "claim.subscriber.payer.idName".
   */
  String CLAIM_PAYER = "claim.subscriber.payer";
  String CLAIM_PAYER_ID_NAME = fieldPath(CLAIM_PAYER, ID_AND_NAME);
  String PROVIDERS = "providers";
  String PATIENTS = "patients";
  String CODE_ENTITIES = "codeEnts";
  String CODE_ENTITIES_SEARCH = fieldPath(CODE_ENTITIES, SEARCH_WORDS);
  String CODE_ENTITIES_CODE = fieldPath(CODE_ENTITIES, CODE);
  String CHARGE_AMOUNT = "chargeAmount";
  String PAYMENT_AMOUNT = "paymentAmount";
  String ADJUSTMENT_AMOUNT = "adjustmentAmount";
  String CODE_ENTITY_CHARGE_AMOUNT = fieldPath(CODE_ENTITIES, CHARGE_AMOUNT);
  String CREATION_DATE = "creationDate";
  String CREATION_TIME = "creationTime";

  // statistics
  String COUNT = "count";
  String TOTAL = "total";
  String STD_DEV = "stdDev";
  String AVG = "avg";
  String MIN = "min";
  String MAX = "max";

  // import process
  String CLAIM = "claim";
  String LINE_COUNT = "lineCount";
  String CLAIM_SOURCE_ID = "claim.sourceClaimId";
  String PAYER_CN = "payerControlNumber";
  String PCN = "patientControlNumber";
  /**
   * Same string as CLAIM ("claim").
   */
  String CLAIM_PREFIX = CLAIM;
  String CLAIM_PCN = fieldPath(CLAIM, PCN);
  String CLAIM_LINE_COUNT = fieldPath(CLAIM, LINE_COUNT);
  String CLAIM_DATE_FROM = "claim.dateFrom";
  String CLAIM_DATE_TO = "claim.dateTo";
  String QUALITY_ISSUES = "claim.issues";
  String QUALITY_SCORE = "claim.qualityScore";
  String QUALITY_SCORE_VALUE = fieldPath(QUALITY_SCORE, "score");
  String ISSUE_SUMMARIES = "claim.issueSummaries";
  String CHECK_TIMESTAMP = "claim.checkTimestamp";
  String PROC_RULE_RESTRICTED_CODES = "disallowedCodes";
  String PAYER_ID_NAME = fieldPath("payer", ID_AND_NAME);
  String PAYEE_ID_NAME = fieldPath("payee", ID_AND_NAME);
  String INDEX = "index";
  /**
   * Resolves to "claim._id".
   */
  String CLAIM_ID = fieldPath(CLAIM, "_id");
  String USER_ID = "userId";
  String UPDATE_TIMESTAMP = "updateTimestamp";
  String CREATE_TIMESTAMP = "createTimestamp";
  String END_TIMESTAMP = "endTimestamp";
  String CODE_ENTITY = "codeEntity";
  /**
   * Three parts: "codeEnts.categories.code".
   */
  String CODE_ENT_CATEGORY_CODE = fieldPath(CODE_ENTITIES, "categories", CODE);
  String TRANSACTION_TYPE = "claim.transactionType";
  String TOP_PROVIDERS_TAXONOMY_FIELD = "provider.providerTaxonomy";
  String FILE_INFO = "fileInfo";


  /**
   * Joins the non-blank parts with '.', skipping null, empty and whitespace-only parts, so there
   * is never a leading, trailing or doubled dot. Kept parts are not trimmed. Example: ("a", null,
   * " ", "b") gives "a.b". No parts, or only blank ones, give "". A null array throws
   * NullPointerException.
   */
  static String fieldPath(String... fields) {
    StringBuilder buf = new StringBuilder();
    for (String field : fields) {
      if (StringUtils.isNotBlank(field)) {
        // The separator is added only once something has been written, so skipped parts leave no
        // gaps.
        if (!buf.isEmpty()) {
          buf.append('.');
        }
        buf.append(field);
      }
    }
    return buf.toString();
  }

  /** Prefixes the fields names and stores results into a new set. Returned Set does not change iteration order. */
  static Set<String> prefixFields(String prefix, String... fields) {
    // List.of throws NullPointerException on a null element. The Collection overload instead lets
    // fieldPath drop a null.
    return prefixFields(prefix, List.of(fields));
  }

  /** Prefixes the fields names and stores results into a new set. Returned Set does not change iteration order. */
  static Set<String> prefixFields(String prefix, Collection<String> fields) {
    // LinkedHashSet keeps input order and merges results that end up equal. A blank prefix returns
    // the names unchanged.
    Set<String> prefixedFields = new LinkedHashSet<>();
    for (String f : fields) {
      prefixedFields.add(FieldNames.fieldPath(prefix, f));
    }
    return prefixedFields;
  }

  /**
   * Appends the suffix to the fields names and stores results into a new set. Returned Set does not change iteration order.
   */
  static Set<String> appendSuffixToFields(String suffix, Collection<String> fieldNamesToModify) {
    // A blank suffix leaves the names as they are. A blank name yields just the suffix.
    Set<String> fields = new LinkedHashSet<>();
    for (String f : fieldNamesToModify) {
      fields.add(FieldNames.fieldPath(f, suffix));
    }
    return fields;
  }

}
