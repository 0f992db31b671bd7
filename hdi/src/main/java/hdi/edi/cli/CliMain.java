/*
 * Command-line entry point that turns X12 EDI files into JSON, JSONL, CSV or Excel output. Picocli
 * fills the annotated fields from the arguments and then calls call(). call() checks the license,
 * settles the output format and split mode, and configures an EdiFileConverter with the chunk,
 * warning and CSV settings. It then resolves the CSV schema name and the optional transaction-type
 * filter, and converts the input to a file, a directory or standard output. main() runs the
 * command and passes a non-zero exit code to the process.
 */
package hdi.edi.cli;

import hdi.edi.converter.EdiFileConverter;
import hdi.edi.converter.NamedWriter;
import hdi.edi.converter.OutputFormat;
import hdi.edi.csv.ConversionSchema;
import hdi.edi.parser.TransactionType;
import hdi.license.LicenseReader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Picocli uses this annotation for help, version output and usage text; mixinStandardHelpOptions
 * adds -h and -V.
 */
@Command(name = "ediconvert", mixinStandardHelpOptions = true,
        sortOptions = false, usageHelpAutoWidth = true,
        versionProvider = CliVersionProvider.class,
        footer = "\nSee https://vendor.example/docs/ediconvert-cli for more details",
        description = "Converts X12 EDI files to JSON or CSV")
@Slf4j
public class CliMain implements Callable<Integer> {
    /**
     * Checked at the start of every conversion, before any option is processed.
     */
    private final LicenseReader licenseReader = new LicenseReader();

    /**
     * Quotes and surrounding whitespace are stripped in call() before the value becomes a File.
     */
    @Parameters(index = "0", paramLabel = "EDI File or Directory",
            description = "X12 EDI file or a directory (folder) containing X12 EDI files. It can " +
                "contain '*' and '?' wildcards to match multiple files. Enclose in single quotes on Windows or '\"' on Linux if using wildcards.")
    private String ediFileOrDir;

    /**
     * Passed to the converter as one string after unquoting; it stays null when not given.
     */
    @Option(names = {"-p", "--patterns"}, description =
        "File name patterns to match in the directory, e.g., '*.edi'." +
        " You can specify multiple comma-delimited patterns, e.g., '*837*.edi, *837*.txt'." +
        " Defaults to '*' (all files) if 'EDI File or Directory' is a directory." +
        " Enclose in single quotes on Windows or '\"' on Linux.")
    private String filePatterns;

    @Option(names = {"-r", "--recurse"}, description = "Recursively search for matching files in all subdirectories")
    private boolean isRecursive;

    @Option(names = {"-o", "--out"}, description =
        "Output file or existing directory where to save output files. The file will be created if it doesn't exist." +
        " In the case of a directory, the output file name will be the name of the EDI file + the extension," +
        " depending on the output format. If omitted, the converted will output to the console (standard out)," +
        " which can be used for piping/streaming the output." )
    private File outFile;

    /**
     * Parsed case-insensitively because main() enables that for enums; --csv and --jsonl override
     * it.
     */
    @Option(names = {"-m", "--mode"}, defaultValue = "json", description =
        "Output format. Acceptable values: ${COMPLETION-CANDIDATES}. Defaults to '${DEFAULT-VALUE}'.")
    private OutputFormat outputFormat;


    /**
     * Hidden alias that replaces the chosen mode with JSONL; it is applied after --csv, so it wins
     * when both are set.
     */
    @Option(names = {"-l","--jsonl", "--ndjson"}, hidden = true, description =
        "Use JSON lines (NDJSON). Each claim/payment/transaction converted separately, followed by a new line," +
        " instead of being enclosed in an array. Use it for large files or for streaming." +
        " If not set, the resulting file can contain a large array of claims/payments.")
    private boolean isJsonLines;

    @Option(names = {"-s", "--csv"}, hidden = true, description = "Convert to CSV format (JSON is the default)")
    private boolean isCsv;

    @Option(names = "--format-json", description = "Format JSON with indentation and new lines. " +
            "Ignored for CSV and JSONL.")
    private boolean formatJson;

    @Option(names = "--out-parsing-warnings", description =
        "Write EDI parsing warnings to the output file as 'warning' objects. If not set, parsing warnings are written to the" +
        " log and standard output. See https://vendor.example/docs/ediconvert-api/user-guide/#error-handling for more details.")
    private boolean isSerializeParsingWarnings;

    /**
     * Boxed so that null means "not given" and the converter keeps its own default.
     */
    @Option(names = "--max-warnings", description = "Maximum number of parsing warnings per file before stopping and raising an error." +
            " Defaults to 50. Set to -1 to suppress raising the 'too many warnings' error; the converter will process the entire file.")
    private Integer maxWarnings;

    /**
     * Same null-means-unset rule as maxWarnings.
     */
    @Option(names = "--chunk-size", description =
        "The number of EDI transactions or claims/payments for 837/835 that will be parsed and converted at once." +
        " This option determines the memory footprint and can be used for fine-tuning." +
        " Defaults to 200 when --split-tran is set; otherwise, it defaults to 5 transactions." +
        " Higher value improves performance but consumes more memory.")
    private Integer chunkSize;

    /**
     * call() turns this on for CSV and Excel output even when it is not given.
     */
    @Option(names = "--split-tran", description = "Split large transactions. By default, the converter parses an entire transaction at once." +
        " For large transactions, this can be slow. When this option is set, the converter will break up transactions into individual items," +
        " such as a claim or a payment." +
        " Currently supported for 835 and 837 transactions. This option is set by default for CSV output but not for JSON.")
    private boolean isSplitMode;

    @Option(names = {"-q", "--quiet", "--suppress-progress"}, description =
        "Suppress logging file names and conversion progress to the console; use this option when converting to standard out")
    private boolean isSuppressShowProgress = false;

    /**
     * Stays null unless at least one CSV option appears; call() rejects the group for non-CSV
     * formats.
     */
    @ArgGroup(validate = false, heading = "Options for CSV conversion:%n")
    private CsvOptions csvOptions;

    static class CsvOptions {
        @Option(names = "--csv-schema-name", description =
            "Name of the 'schema' (configuration) in the CSV config file, such as 'key-fields'." +
            " The schema determines the layout of the CSV file. See https://vendor.example/docs/csv/schemas for the list of schemas.")
        private String csvConversionSchemaName;

        @Option(names = {"--csv-config", "--csv-schema-file"}, description = "Name of the file containing CSV conversion" +
            " schemas in the 'conf' directory. Defaults to 'conf/csv_conversion.yaml'.")
        private String csvConversionSchemaFileName;

        /**
         * Turned into a TransactionType by getTransactionTypeFilter, which rejects unknown or
         * non-CSV codes.
         */
        @Option(names = "--tran-type", description = "Convert only the files that contain transactions of this type." +
            " All other files will be ignored. Acceptable values: 835, 837P, 837I, 837D.")
        private String transactionTypeFilter;

        @Option(names = "--single-csv", description = "Convert all EDI files into a single CSV file containing the claim-level and the service line-level fields."
                +  " If not provided, the converter will convert claim-level and line-level data into separate files."
                + " Same as providing '--csv-schema-name=lines-with-header-repeat-first-row'.")
        private boolean isSingleCsv;
    }


    @Override
    @SneakyThrows(IOException.class)
    public Integer call() {
        // A license failure stops the command before any file is read.
        licenseReader.checkLicense();

        if (isCsv) {
            outputFormat = OutputFormat.CSV;
        }
        if (isJsonLines) {
            outputFormat = OutputFormat.JSONL;
        }

        // Force split mode for CSV and Excel output
        if (outputFormat.isCsvOrExcel()) {
            isSplitMode = true;
        }

        // Fluent setters return the converter, so all flags are set in one chain.
        EdiFileConverter converter = new EdiFileConverter(outputFormat)
            .isFormatJson(formatJson)
            .isSplitMode(isSplitMode)
            .isShowProgress(!isSuppressShowProgress)
            .isSerializeParsingIssues(isSerializeParsingWarnings);

        if (chunkSize != null) {
            converter.chunkSize(chunkSize);
        }

        if (maxWarnings != null) {
            converter.maxNumberOfIssues(maxWarnings);
        }

        // The schema name is resolved from three sources in order: explicit --csv-schema-name,
        // then the stdout default, then --single-csv or the default schema.
        String schemaName = null;
        boolean isSingleCsv = false;
        if (csvOptions != null) {
            // CSV-only options together with JSON output are an error rather than being ignored.
            if (outputFormat.isCsvOrExcel()) {
                converter.csvConversionSchemaFileName(csvOptions.csvConversionSchemaFileName);
                schemaName = csvOptions.csvConversionSchemaName;
                isSingleCsv = csvOptions.isSingleCsv;
            } else {
                throw new CliException("You can specify CSV-specific options, such as --csv-schema-name and --single-csv only when the output format is CSV or Excel." +
                    " You entered: %s", outputFormat);
            }
        }

        NamedWriter stdOut = null;
        if (outFile == null) {  // By default, output to stdout when output file/directory not specified
            stdOut = NamedWriter.stdOut();
            // Standard output gets the single-file schema unless a name was given, because it
            // cannot hold separate claim and line files.
            if (schemaName == null) {
                schemaName = ConversionSchema.SINGLE_FILE_SCHEMA_NAME;
            }
        }

        if (schemaName == null) {
            // For example, output to a directory with --single-csv and no schema name selects the
            // single-file schema; without --single-csv the default schema is used. The name is set
            // on the converter for every format.
            schemaName = isSingleCsv ? ConversionSchema.SINGLE_FILE_SCHEMA_NAME : ConversionSchema.DEFAULT_SCHEMA_NAME;
        }
        converter.csvConversionSchemaName(schemaName);

        // A blank filter value is treated as absent.
        if (csvOptions != null && StringUtils.isNotBlank(csvOptions.transactionTypeFilter)) {
            converter.transactionTypeFilter(getTransactionTypeFilter(csvOptions.transactionTypeFilter));
        }

        var ediFileOrDirFile = new File(unquote(ediFileOrDir));
        // strip() returns null for null, so an omitted pattern stays null.
        filePatterns = unquote(filePatterns);

        try {
            converter.convertFiles(ediFileOrDirFile, filePatterns, isRecursive, outFile, stdOut);
        } finally {
            if (stdOut!= null) { // Flush stdout
                stdOut.writer().flush();
            }
        }
        // Failures leave as exceptions that the execution handler reports; a normal return means
        // success.
        return 0;
    }

    private String unquote(String value) {
        // Whitespace is stripped first so that quotes inside spaces are reached; for example, "
        // '*.edi' " becomes "*.edi".
        value = StringUtils.strip(value);
        value = StringUtils.strip(value, "\"'");
        return value;
    }

    private TransactionType getTransactionTypeFilter(String transactionTypeFilter) {
        // Both an unknown code and a type without CSV support end in a CliException that lists the
        // accepted codes.
        TransactionType tranType = TransactionType.fromEdiCode(transactionTypeFilter);
        if (tranType == null || !tranType.isCsvSupported()) {
            throw new CliException("You can only specify %s as the values for the '--tran-type' option. You entered: %s ",
                TransactionType.getListOfCsvSupportedEdiCodes(), transactionTypeFilter);
        }
        return tranType;
    }

    /**
     * Tests set this to keep System.exit from ending the JVM and read lastExitCode instead.
     */
    static boolean isSuppressExitForTesting;  // Used for testing
    static int lastExitCode;  // Used for testing

    public static void main(String[] args) {
        log.debug("** Starting EDI converter with the following command line parameters:\n {}", Arrays.asList(args));

        // The handler prints exception messages, and enum options such as --mode accept any letter
        // case.
        int exitCode = new CommandLine(new CliMain())
                .setExecutionExceptionHandler(new PrintExceptionMessageHandler())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .execute(args);

        lastExitCode = exitCode;
        // Exit code 0 returns normally without calling System.exit.
        if (exitCode != 0) {
            if (!isSuppressExitForTesting) {
                System.exit(exitCode);
            }
        }
    }
}
