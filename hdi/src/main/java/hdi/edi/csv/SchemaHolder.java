/*
 * Loads the CSV conversion schemas, a top-level list of ConversionSchema entries, from a YAML or
 * JSON source and resolves one of them for each transaction type. The source is found in this
 * order: a path from an environment variable, then a file in the working directory, then one in
 * the config directory, then the resource bundled in the jar. A lookup takes the last stored
 * schema that matches the transaction type and name and wraps it in a new ConversionSchema. It
 * then merges in any base schema, following the base chain, and prepares the result with the
 * header object, excluded fields, object schemas and the transaction type in use. findSchema can
 * also add row-based list schemas before calling initMeta, so every public lookup returns a fully
 * prepared schema.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import hdi.edi.parser.TransactionType;
import hdi.model.claim.Claim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Slf4j
public class SchemaHolder {
    public static final String DEFAULT_SCHEMA_FILE_NAME = "csv_conversion.yaml";
    public static final String CONFIG_DIR = "conf";
    public static final String APP_HOME_ENV = "APP_HOME";
    public static final String CONF_DIR_ENV = "EDI_CONVERT_CONF_DIR";
    public static final String SCHEMA_FILE_ENV = "CSV_SCHEMA_FILE";

    @Getter
    @Accessors(fluent = true)
    private File schemaFile;
    /**
     * Kept in file order; that order matters because the name-and-type lookup keeps the last
     * match, while findMatchingSchemaName returns the first.
     */
    private List<ConversionSchema> schemas = new ArrayList<>();

    /**
     * Finding and merging must come before preparation, so fields inherited from a base schema are
     * in place when excluded fields and object schemas are added.
     */
    private ConversionSchema findSchemaAndPrep(TransactionType transactionType, String name) {
        return prepSchema(findSchemaWithoutPrep(transactionType, name), transactionType);
    }

    /**
     * A null name matches any name for the type. For example, if two PROF schemas are both named
     * "default", the second one listed is returned.
     */
    private ConversionSchema findSchemaWithoutPrep(TransactionType transactionType, String name) {
        // dental transactions are matched against the professional schemas
        if (transactionType == TransactionType.DENTAL) {
            transactionType = TransactionType.PROF;
        }
        ConversionSchema matchedSchema = null;
        // the last matching schema wins
        for (ConversionSchema schema : schemas) {
            if (schema.matchesTransactionType(transactionType) &&
                    (name == null || StringUtils.equalsIgnoreCase(schema.name(), name))) {
                matchedSchema = schema;
            }
        }

        if (matchedSchema == null) {
            throw new CsvConversionException("Didn't find CSV schema for transaction type %s and name %s in %s", transactionType, name, schemaFile.getAbsolutePath());
        }

        // Merging and preparation below act on this new instance, not on the entry held in
        // schemas.
        matchedSchema = new ConversionSchema(matchedSchema);

        // The base is looked up with the same, possibly remapped, transaction type and goes
        // through this method again, so a chain of bases is merged step by step.
        inheritFromBase(matchedSchema, transactionType);

        return matchedSchema;
    }

    /**
     * Only the name is compared, ignoring case; the transaction type is not checked here.
     */
    public boolean hasSchema(String schemaName) {
        for (ConversionSchema schema : schemas) {
            if (StringUtils.equalsIgnoreCase(schema.name(), schemaName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first schema in file order whose name starts with the prefix and contains the
     * text, both ignoring case, or null when none does. For example, prefix "pay" with "rows"
     * matches "payment_rows".
     */
    public String findMatchingSchemaName(String prefix, String contains) {
        for (ConversionSchema schema : schemas) {
            if (StringUtils.startsWithIgnoreCase(schema.name(), prefix) &&
                    StringUtils.containsIgnoreCase(schema.name(), contains)) {
                return schema.name();
            }
        }
        return null;
    }

    private ConversionSchema prepSchema(ConversionSchema sourceSchema, TransactionType transactionType) {
        sourceSchema.headerObject(getObjectForHeader(transactionType));
        sourceSchema.excludedFields().addAll(IncludedExcludedFields.getExcludedFields(transactionType));
        IncludedExcludedFields.populateObjectSchemas(sourceSchema, transactionType);
        sourceSchema.transactionTypeInUse(transactionType);

        return sourceSchema;
    }

    private void inheritFromBase(ConversionSchema schema, TransactionType transactionType) {
        if (schema.baseName() != null) {
            ConversionSchema baseSchema = findSchemaWithoutPrep(transactionType, schema.baseName());
            schema.mergeFromBaseSchema(baseSchema);
        }
    }

    // find schema for transaction with default name
    public ConversionSchema findSchema(TransactionType transactionType) {
        return findSchema(ConversionSchema.DEFAULT_SCHEMA_NAME, transactionType);
    }

    public ConversionSchema findSchema(String schemaName, TransactionType transactionType) {
        return findSchema(schemaName, transactionType, List.of());
    }

    /**
     * Each listed name gets a new ROWS list schema that copies repeatFields and repeatEachRow from
     * any existing schema for that list. The new schema is appended, so the existing one stays in
     * listSchemas. initMeta runs even when the list is null or empty.
     */
    public ConversionSchema findSchema(String schemaName, TransactionType transactionType, List<String> listNamesAsRows) {
        ConversionSchema schema = findSchemaAndPrep(transactionType, schemaName);
        if (listNamesAsRows != null && !listNamesAsRows.isEmpty()) {
            // add a row-based list schema for each given list, keeping pre-set repeat settings
            for (String listName: listNamesAsRows) {
                ListConversionSchema newListSchema = new ListConversionSchema(listName, ListConversionStrategy.ROWS);

                ListConversionSchema existingListSchema = schema.getListSchema(listName);
                if (existingListSchema != null) {
                    newListSchema.setRepeatFields(existingListSchema.repeatFields());
                    newListSchema.repeatEachRow().addAll(existingListSchema.repeatEachRow());
                }
                schema.listSchemas().add(newListSchema);
            }

        }
        schema.initMeta(listNamesAsRows);
        return schema;
    }

    /**
     * Payments use an empty PaymentCsv and claim types use a ClaimCsv built on an empty Claim; any
     * other transaction type gets a null header object.
     */
    private Object getObjectForHeader(TransactionType transactionType) {
        Object o;
        switch (transactionType) {
            case PAYMENT -> o = new PaymentCsv();
            case INST, PROF, DENTAL -> o = new ClaimCsv(new Claim(), transactionType);
            default -> {
                o = null;
            }
        }
        return o;
    }

    public void addSchema(ConversionSchema schema) {
        schemas.add(schema);
    }

    /**
     * A path given in CSV_SCHEMA_FILE must exist, or loading fails at once with no fallback;
     * without that variable the default file name goes through the directory search.
     */
    public static SchemaHolder loadSchemas() {
        String conversionSchemaPath = System.getenv(SCHEMA_FILE_ENV);
        if (conversionSchemaPath != null) {
            // the schema file path is given by the environment variable
            File schemaFile = new File(conversionSchemaPath);
            if (!schemaFile.exists()) {
                throw new CsvConversionException("CSV conversion schema file '%s' does not exist. The path was defined by the environment variable '%s'.",
                        schemaFile.getAbsolutePath(), SCHEMA_FILE_ENV);
            }
            return readSchema(schemaFile);
        } else {
            // otherwise fall back on the default file name
            conversionSchemaPath = DEFAULT_SCHEMA_FILE_NAME;
        }
        return loadSchemas(conversionSchemaPath);
    }

    /**
     * A relative name is first resolved against the working directory, then against the config
     * directory. The bundled resource is used only when the name is the default and neither file
     * exists; any other missing name throws.
     */
    public static SchemaHolder loadSchemas(String schemaFileName) {
        File schemaFile = new File(schemaFileName);
        if (schemaFile.exists()) {
            return readSchema(schemaFile);
        } else {
            // also in this case let's try to fall back on the config directory
            File confDir = getConfigDir();
            schemaFile = new File(confDir, schemaFileName);
            if (!schemaFile.exists()) {
                if (!DEFAULT_SCHEMA_FILE_NAME.equals(schemaFileName)) {
                    throw new CsvConversionException("CSV conversion schema file '%s' does not exist. Define %s environment variable with its location.",
                            schemaFile.getAbsolutePath(), SCHEMA_FILE_ENV);
                } else {
                    // if it's a default name and it's a missing file, use default schema from this jar
                    return readSchemaFromResource(DEFAULT_SCHEMA_FILE_NAME);
                }
            } else {
                return readSchema(schemaFile);
            }
        }
    }

    /**
     * Only a directory named by EDI_CONVERT_CONF_DIR is checked for existence. The APP_HOME/conf
     * and working-directory conf fallbacks are returned unchecked, and their files are tested
     * later by the caller.
     */
    private static File getConfigDir() {
        String confDirPath = System.getenv(CONF_DIR_ENV);
        File configDir;
        if (confDirPath != null) {
            configDir = new File(confDirPath);
            if (!configDir.exists()) {
                throw new CsvConversionException("The conversion schema's location '%s' not exist. This location was provided by '%s' environment variable",
                        configDir.getAbsolutePath(), CONF_DIR_ENV);
            }
        } else {
            String appHomePath = System.getenv(APP_HOME_ENV);
            if (appHomePath != null) {
                configDir = new File(appHomePath, CONFIG_DIR);
            } else {
                configDir = new File(CONFIG_DIR);
            }
        }
        return configDir;
    }

    /**
     * SneakyThrows lets an IOException from opening or reading the file escape without being
     * declared. The format is chosen from the file name's extension.
     */
    @SneakyThrows
    public static SchemaHolder readSchema(File schemaFile) {
        SchemaHolder schemaHolder;
        try (BufferedReader reader = new BufferedReader(new FileReader(schemaFile))) {
            schemaHolder = readSchema(reader, SchemaFileFormat.fromFileName(schemaFile.getName()));
        }
        // Set after parsing so that lookup errors can report the absolute path of the file that
        // was loaded.
        schemaHolder.schemaFile = schemaFile;
        return schemaHolder;
    }

    /**
     * Loads schema from a resource file, most likely a default schema at this point
     * @param schemaFileName Name of a schema file located in the resources directory
     * @return Schema holder loaded from the resource
     */
    @SneakyThrows
    public static SchemaHolder readSchemaFromResource(String schemaFileName) {
        SchemaHolder schemaHolder;

        // getResourceAsStream returns null for a missing resource, and that case is turned into a
        // CsvConversionException.
        try (InputStream resourceInputStream = SchemaHolder.class.getClassLoader().getResourceAsStream(schemaFileName)) {
            if (resourceInputStream == null) {
                throw new CsvConversionException("CSV conversion schema resource '%s' does not exist. Define %s environment variable with its location.",
                        schemaFileName, CONF_DIR_ENV);
            }
            schemaHolder = readSchema(new InputStreamReader(resourceInputStream), SchemaFileFormat.fromFileName(schemaFileName));
            // A resource has no real file, so a path under "./" is recorded only for use in
            // messages.
            schemaHolder.schemaFile = new File("./", schemaFileName);
        }

        return schemaHolder;
    }

    @SneakyThrows
    private static SchemaHolder readSchema(Reader reader, SchemaFileFormat schemaFileFormat) {
        // INCLUDE_SOURCE_IN_LOCATION makes Jackson add a reference to the source content to the
        // location in its parse errors, which helps pinpoint schema syntax problems.
        ObjectMapper mapper = JsonMapper.builder(schemaFileFormat.jsonFactory())
                .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION).build();

        List<ConversionSchema> schemas = mapper.readValue(reader, new TypeReference<List<ConversionSchema>>() {
        });

        SchemaHolder schemaHolder = new SchemaHolder();
        for (ConversionSchema schema : schemas) {
            schemaHolder.addSchema(schema);
        }
        return schemaHolder;
    }

}
