/*
 * Holds the JSON-configured settings for flattening an object into CSV lists: separator, null
 * text, field include and exclude sets, per-list schemas and per-object schemas. A schema is
 * picked for a transaction type by glob patterns, may absorb a base schema through
 * mergeFromBaseSchema, and then initMeta must run after headerObject is set: it serializes that
 * object through JsonToCsvConverter to collect header rows per list and keeps only the enabled
 * lists. Later lookups of list schemas, list metadata and object schemas fall back to shared
 * defaults when nothing specific is configured, and list metadata is cached per list name.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.parser.TransactionType;
import hdi.util.GlobUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * JSON schema driving conversion to CSV
 */
@Getter
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Slf4j
@Accessors(fluent = true)
public class ConversionSchema {

    public static final String HEADER_LIST_NAME = "Main";
    public static final String LINE_LIST_NAME = "Lines";
    public static final String DEFAULT_SCHEMA_NAME = "default";
    public static final String SINGLE_FILE_SCHEMA_NAME = "lines-with-header-repeat-first-row";
    public static final String SINGLE_FILE_REPEAT_ALL_SCHEMA_NAME = "lines-with-header-repeat-each-row";
    public static final String HEADER_ONLY_SCHEMA_NAME = "header-only";
    public static final String LINES_ONLY_SCHEMA_NAME = "lines-only";
    public static final String KEY_FIELDS_SCHEMA_NAME = "key-fields";

    public static final ListConversionSchema DEFAULT_LIST_CONVERSION_SCHEMA = new ListConversionSchema();
    /**
     * Single-file main-list default; the static block below marks every field as repeated and the
     * three id columns as repeated on each row.
     */
    public static final ListConversionSchema DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA =
                                                 new ListConversionSchema(HEADER_LIST_NAME, ListConversionStrategy.ROWS);
    private static final ObjectConversionSchema DEFAULT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema();
    private static final ObjectConversionSchema DEFAULT_CODE_ENT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema("code");

        @JsonProperty(required = true)
        private List<String> transactionTypes = new ArrayList<>(); //Patterns for EDI transaction codes or names
        private boolean isOutputHeaders = true;
        @JsonProperty(required = true)
        private String name;
        private String baseName;
        private String separator;
        private String nullValue;
        /**
         * Starts as an empty string rather than null, so mergeFromBaseSchema inherits the base
         * delimiter only when this field was explicitly left null.
         */
        private String pathDelimiter = "";
        private Set<String> excludedFields = new LinkedHashSet<>();
        private Set<String> includedFields = new LinkedHashSet<>();
        private Map<String, JsonNode> headerJsonForLists = new HashMap<>();
        /**
         * Serialized in initMeta to derive headers; it must turn into a JSON object, because the
         * tree is cast to ObjectNode.
         */
        @Setter
        private Object headerObject;
        private List<ListConversionSchema> listSchemas = new ArrayList<>();
        //Transaction Type to which schema is currently applied
        @Setter
        private TransactionType transactionTypeInUse;
        //Headers by list name
        @Setter
        private Map<String, List<Object>> headers = new HashMap<>();
        /**
         * Filled lazily by getListMeta, one entry per list name requested.
         */
        private Map<String, ListConversionMeta> listMetas = new HashMap<>();
        /**
         * Keys without an entry resolve to DEFAULT_OBJECT_CONVERSION_SCHEMA in getObjectSchema.
         */
        private Map<String, ObjectConversionSchema> objectSchemasByName = new HashMap<>();

    static {
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatFields().add("*");
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatEachRow().addAll(Set.of("Id", "PatientControlNumber",
                "PayerControlNumber"));
    }

    //Copies all values of another schema
    public ConversionSchema(ConversionSchema anotherSchema) {
        // The collections are copied into new containers, so adding to the copy does not change
        // the source, but their elements, headerObject and transactionTypeInUse are shared with
        // it.
        name = anotherSchema.name;
        baseName = anotherSchema.baseName;
        transactionTypes = new ArrayList<>(anotherSchema.transactionTypes);
        transactionTypeInUse = anotherSchema.transactionTypeInUse;
        isOutputHeaders = anotherSchema.isOutputHeaders;
        separator = anotherSchema.separator;
        nullValue = anotherSchema.nullValue;
        pathDelimiter = anotherSchema.pathDelimiter;
        includedFields = new HashSet<>(anotherSchema.includedFields);
        excludedFields = new HashSet<>(anotherSchema.excludedFields);
        listSchemas = new ArrayList<>(anotherSchema.listSchemas);
        headers = new HashMap<>(anotherSchema.headers);
        headerObject = anotherSchema.headerObject;
        listMetas = new HashMap<>(anotherSchema.listMetas);
        headerJsonForLists = new HashMap<>(anotherSchema.headerJsonForLists);
        objectSchemasByName = new HashMap<>(anotherSchema.objectSchemasByName);
    }

    public ConversionSchema() {
    }

    /**
     * Scalar settings are taken from the base only where unset here, field sets become unions, and
     * base list schemas are put first so this schema's entries, coming later, win in
     * getListSchema, which keeps the last match.
     */
    public void mergeFromBaseSchema(final ConversionSchema anotherSchema) {
        if (separator == null) {
            separator = anotherSchema.separator;
        }
        if (nullValue == null) {
            nullValue = anotherSchema.nullValue;
        }
        if (pathDelimiter == null) {
            pathDelimiter = anotherSchema.pathDelimiter;
        }
        excludedFields.addAll(anotherSchema.excludedFields);
        includedFields.addAll(anotherSchema.includedFields);
        final ArrayList<ListConversionSchema> combinedListSchemas = new ArrayList<>(anotherSchema.listSchemas);
        combinedListSchemas.addAll(listSchemas);
        listSchemas = combinedListSchemas;
    }

    public String separator() {
        if (separator == null) {
            // A comma is used when no separator was configured.
            return ",";
        }
        return separator;
    }

    public String nullValue() {
        if (nullValue == null) {
            // Null values are written as empty text unless configured otherwise.
            return "";
        }
        return nullValue;
    }

    public boolean matchesTransactionType(TransactionType transactionType) {
        // The EDI code is tried first and the enum name second, so a pattern may name either form.
        boolean matches = GlobUtils.matchesOneOfPatterns(transactionType.ediCode(), transactionTypes);
        if (!matches) {
            matches = GlobUtils.matchesOneOfPatterns(transactionType.name(), transactionTypes);
        }
        return matches;
    }

    /**
     * Adds headers for the chosen lists to the headers map; entries already there for other lists
     * are left in place.
     */
    void initMeta(Collection<String> enabledLists) {
        final JsonToCsvConverter jsonConverter = new JsonToCsvConverter(this);
        final JsonNode rootNode = CsvConverter.JSON_SERIALIZER_FOR_CSV.valueToTree(headerObject);
        final CsvConversionResults conversionResults = jsonConverter.createHeaders((ObjectNode) rootNode);
        final Map<String, List<Object>> allListsHeaders = conversionResults.getTopRows();
        // A null or empty argument is replaced with a fresh list, so the caller's collection is
        // not modified and all lists whose schema allows output are selected.
        if (enabledLists == null || enabledLists.isEmpty()) {
            enabledLists = new ArrayList<>();
        }
        if (enabledLists.isEmpty()) {
            Set<String> allListNames = allListsHeaders.keySet();
            for (String listName : allListNames) {
                ListConversionSchema listSchema = getListSchema(listName);
                if (listSchema.isWriteOutput()) {
                    enabledLists.add(listName);
                }
            }
        }
        // Lists named by the caller are taken as given, even if their schema would not write
        // output, but each must appear in the generated headers or conversion fails.
        for (String listName : enabledLists) {
            List<Object> listHeaders = allListsHeaders.get(listName);
            if (listHeaders == null) {
                throw new CsvConversionException(
                        "List '%s' is not defied in the schema for transaction %s", listName, transactionTypeInUse);
            }
            headers.put(listName, listHeaders);
        }
    }

    /**
     * Scans every list schema and keeps the last enabled one whose names match; with schemas A and
     * B both matching "Lines", B is returned, and with no match the shared default is used.
     */
    public ListConversionSchema getListSchema(String listName) {
        ListConversionSchema matchedSchema = DEFAULT_LIST_CONVERSION_SCHEMA;
        int i = 0;
        for (ListConversionSchema listSchema : listSchemas) {
            log.debug("Matching {} against schema {} {}", listName, listSchema.names(), i);
            // A disabled schema is skipped even when its name matches, letting an earlier match
            // stand.
            if (listSchema.matches(listName) && !listSchema.isDisabled()) {
                matchedSchema = listSchema;
            }
            i++;
        }
        return matchedSchema;
    }

    public ObjectConversionSchema getObjectSchema(String objectName) {
        ObjectConversionSchema objectSchema = objectSchemasByName.get(objectName);
        if (objectSchema == null) {
            objectSchema = DEFAULT_OBJECT_CONVERSION_SCHEMA;
        }
        return objectSchema;
    }

    public void addObjectSchema(String objectKey, ObjectConversionSchema objectSchema) {
        objectSchemasByName.put(objectKey, objectSchema);
    }

    /**
     * All given keys share one code-entity schema instance built with "code".
     */
    public void addDefaultEntObjectSchema(String... objectKeys) {
        for (String objectKey : objectKeys) {
            objectSchemasByName.put(objectKey, DEFAULT_CODE_ENT_OBJECT_CONVERSION_SCHEMA);
        }
    }

    /**
     * Builds a fresh object schema from the included-fields string and replaces any schema already
     * stored under this key.
     */
    public void addObjectSchema(String objectKey, String includedFieldsStr) {
        final ObjectConversionSchema objSchema = new ObjectConversionSchema();
        objSchema.addIncludedFields(includedFieldsStr);
        objectSchemasByName.put(objectKey, objSchema);
    }

    public List<String> getListNamesForOutput() {
        // Returns a new list, so callers may change it; the order follows the HashMap and is not
        // defined.
        return new ArrayList<>(headers.keySet());
    }

    public boolean isValidListName(String listName) {
        // Compares names ignoring case, so "lines" is accepted when the headers hold "Lines".
        final Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(getListNamesForOutput());
        return names.contains(listName);
    }

    public ListConversionMeta getListMeta(String listName) {
        // The first call builds the metadata from the current list schema and field sets and
        // stores it; later calls return that same instance even if listSchemas has changed since.
        ListConversionMeta meta = listMetas.get(listName);
        if (meta == null) {
            meta = new ListConversionMeta(listName, getListSchema(listName), excludedFields, includedFields);
            listMetas.put(listName, meta);
        }
        return meta;
    }
}
