/*
 * Converts EDI files, given as one path or found by scanning a directory with patterns, into
 * CSV/Excel output or into JSON output (JSONL when the format is JSONL). convertFiles checks the
 * destination, fixes the chunk size and builds the file list, then hands off to the CSV/Excel path
 * or the JSON path. Both paths open one EdiParser per input, pull a chunk at a time into a
 * ClaimPaymentContainer, write it out and clear its items while its counts keep per-file totals
 * for logging. Output goes to one destination for all inputs, or to one file per input when the
 * target is an existing directory. Fluent setters must be used before a conversion call, because
 * the chunk size, schema holder and schema name are resolved and stored on first use.
 */
package hdi.edi.converter;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.cli.CliException;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.csv.ConversionSchema;
import hdi.edi.csv.CsvConversionContext;
import hdi.edi.csv.CsvConversionException;
import hdi.edi.csv.CsvConverter;
import hdi.edi.csv.SchemaHolder;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.ClaimPaymentContainer;
import hdi.model.ErrorInfo;
import hdi.util.FileScanner;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static hdi.edi.converter.OutputFormat.JSONL;
import static hdi.util.FilesUtils.inferPatternsFromInputFileOrDir;
import static java.lang.String.format;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static org.apache.commons.io.FilenameUtils.getBaseName;
import static org.apache.commons.io.FilenameUtils.getExtension;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public class EdiFileConverter {

  /**
   * Chunk sizes used when chunkSize is left at 0: the larger applies in split mode, the smaller
   * otherwise; see chunkSize().
   */
  public static final int DEFAULT_CHUNK_SIZE_TRAN = 5;
  public static final int DEFAULT_CHUNK_SIZE_SPLIT = 200;

  /**
   * 0 means "use a default"; the conversion entry points overwrite it with the effective value, so
   * after the first run the default stays fixed even if isSplitMode changes later.
   */
  private @Getter @Setter @Accessors(fluent = true)
  int chunkSize = 0;
  private final OutputFormat outputFormat;
  private @Setter @Accessors(fluent = true)
  boolean isSplitMode;
  private @Setter @Accessors(fluent = true) @Getter
  boolean isFormatJson = false;
  private @Setter @Accessors(fluent = true) @Getter
  boolean isShowProgress = true;
  private @Setter @Accessors(fluent = true) @Getter
  boolean isSerializeParsingIssues = false;
  private @Setter @Accessors(fluent = true) @Getter
  int maxNumberOfIssues = EdiParser.DEFAULT_MAX_NUMBER_OF_ISSUES;
  /**
   * Loaded lazily by convertFilesToCsv and then reused by every later call on this instance.
   */
  private @Setter @Accessors(fluent = true)
  SchemaHolder schemaHolder;
  private @Setter @Accessors(fluent = true) @Getter
  String csvConversionSchemaFileName;
  /**
   * When null, convertFilesToCsv fills it with the single-file schema name for writer output or
   * the default schema name for file output, and that value then sticks for later calls.
   */
  private @Setter @Accessors(fluent = true) @Getter
  String csvConversionSchemaName;
  /**
   * Replaced for each CSV output target; in single-output mode one context and its converter are
   * shared by all inputs, which is what lets convertFileToCsv skip files of another transaction
   * type.
   */
  private @Getter @Accessors(fluent = true)
  CsvConversionContext conversionContext;
  /**
   * List names that will be converted to CSV
   */
  private final List<String> csvListNames = List.of();
  private @Setter @Accessors(fluent = true)
  CodeEntityResolver codeResolver;
  /**
   * Swapped for a file-only logger when progress display is off.
   */
  private Logger cliLogger = LoggerFactory.getLogger(EdiFileConverter.class);
  /**
   * When non-null, CSV conversion skips files whose first data chunk has another transaction type;
   * the JSON path never reads it.
   */
  private @Setter @Accessors(fluent = true)
  TransactionType transactionTypeFilter;

  public EdiFileConverter(OutputFormat outputFormat) {
    this.outputFormat = outputFormat;
  }

  /**
   * Runs the single-writer path into memory; the JSON path closes the writer at the end, which a
   * StringWriter ignores, so its text is still readable. Excel output fails here because no output
   * file is given.
   */
  public String convertFileToString(File ediFile) {
    StringWriter writer = new StringWriter();
    convertFile(ediFile, new NamedWriter(writer));
    return writer.toString();
  }

  public void convertFile(File ediFile, File outFileOrDir) {
    convertFiles(ediFile, null, false, outFileOrDir, null);
  }

  public void convertFile(File ediFile, NamedWriter namedWriter) {
    convertFiles(ediFile, null, false, null, namedWriter);
  }

  public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, File outFileOrDir) {
    convertFiles(ediFileOrDir, patterns, isRecursive, outFileOrDir, null);
  }

  public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, NamedWriter namedWriter) {
    convertFiles(ediFileOrDir, patterns, isRecursive, null, namedWriter);
  }

  /**
   * All overloads end here; at least one destination is required, and Excel additionally requires
   * a file destination.
   */
  public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, File outFileOrDir, NamedWriter namedWriter) {
    if (outFileOrDir == null && namedWriter == null) {
      throw new IllegalArgumentException("You must provide output file or writer");
    }
    if (outFileOrDir == null && outputFormat == OutputFormat.EXCEL) {
      throw new CsvConversionException("You must provide output file when converting to Excel.");
    }
    setDefaultChunkSizeIfNeeded();
    // When the helper derives a directory and patterns from the input path, they replace both the
    // path and the patterns argument.
    var inferred = inferPatternsFromInputFileOrDir(ediFileOrDir);
    if (inferred != null) {
      ediFileOrDir = inferred.dir();
      patterns = inferred.patterns();
    }
    if (!ediFileOrDir.exists()) {
      throw new CliException("File or directory %s does not exist", ediFileOrDir.getAbsolutePath());
    }
    // A directory without patterns is scanned for every file; a plain file keeps blank patterns
    // and is converted on its own.
    if (isBlank(patterns) && ediFileOrDir.isDirectory())
      patterns = "*";

    if (!isShowProgress) {
      // Without progress make sure everything is in one log file
      cliLogger = LoggerFactory.getLogger("CliFileOnlyLogger");
      // Static assignment, so it redirects parsing-issue logging for all LegacyEdiParser use in
      // the JVM, not just this converter.
      LegacyEdiParser.parsingIssuesLogger = cliLogger;
    }

    Collection<File> files;
    if (isNotBlank(patterns)) {
      // Applies to inferred patterns as well as passed ones.
      if (!ediFileOrDir.isDirectory()) {
        throw new CliException("You must provide directory when specifying patterns. You provided path to the file: %s",
          ediFileOrDir.getAbsolutePath());
      }
      cliLogger.info("Scanning '{}' for files matching '{}'", ediFileOrDir.getPath(), patterns);
      files = FileScanner.scanFiles(ediFileOrDir.getAbsolutePath(), patterns, isRecursive);
      if (files.isEmpty()) {
        throw new CliException("Did not file any files matching '%s' in '%s'", patterns, ediFileOrDir.getAbsolutePath());
      }
    } else {
      files = List.of(ediFileOrDir);
    }

    if (outputFormat.isCsvOrExcel()) {
      convertFilesToCsv(files, outFileOrDir, namedWriter);
    } else {
      convertFilesToJson(files, outFileOrDir, namedWriter);
    }
  }

  /**
   * Stores the effective size so every chunk of the run uses the same value.
   */
  private void setDefaultChunkSizeIfNeeded() {
    chunkSize = chunkSize();
  }

  /**
   * Example: chunkSize 0 with split mode on gives 200, with split mode off gives 5; any non-zero
   * value is returned unchanged.
   */
  public int chunkSize() {
    int effectiveChunkSize = chunkSize;
    if (effectiveChunkSize == 0) {
      effectiveChunkSize = isSplitMode ? DEFAULT_CHUNK_SIZE_SPLIT : DEFAULT_CHUNK_SIZE_TRAN;
    }
    return effectiveChunkSize;
  }

  @SneakyThrows
  public void convertFilesToCsv(Collection<File> ediFiles,
                                File outFileOrDir, NamedWriter namedWriter) {

    setDefaultChunkSizeIfNeeded();
    // Because the holder is cached, a later change of csvConversionSchemaFileName has no effect
    // unless schemaHolder is replaced via its setter.
    if (schemaHolder == null) {
      if (csvConversionSchemaFileName == null)
        schemaHolder = SchemaHolder.loadSchemas();
      else
        schemaHolder = SchemaHolder.loadSchemas(csvConversionSchemaFileName);
    }
    if (csvConversionSchemaName == null) {
      if (namedWriter != null) {
        csvConversionSchemaName = ConversionSchema.SINGLE_FILE_SCHEMA_NAME;
      } else
        csvConversionSchemaName = ConversionSchema.DEFAULT_SCHEMA_NAME;
    }

    // Either one output for all inputs or a separate file for each input
    if (isSingleOutput(outFileOrDir)) {
      if (namedWriter != null)
        conversionContext = new CsvConversionContext(null, namedWriter.writer(), csvListNames, csvConversionSchemaName);
      else {
        // Here outFileOrDir is not a directory, so determineOutputFile names the output after
        // outFileOrDir itself (adding the format extension if it has none); the input file does
        // not affect the name.
        var outFile = determineOutputFile(ediFiles.iterator().next(), outFileOrDir);
        conversionContext = new CsvConversionContext(outFile, null, csvListNames, csvConversionSchemaName);
      }
      logStartCsvConversion(ediFiles, outFileOrDir, namedWriter);
      performCsvConversion(ediFiles, outFileOrDir, namedWriter);
    } else {
    if (!outFileOrDir.isDirectory())
      throw new CliException("The output must be an existing directory when converting to %s. You provided: %s", outputFormat, outFileOrDir.getAbsolutePath());
      logStartCsvConversion(ediFiles, outFileOrDir, namedWriter);
      // Each input gets its own context and converter, so inputs of different transaction types
      // each produce their own file.
      for (File ediFile : ediFiles) {
        var outFile = determineOutputFile(ediFile, outFileOrDir);
        conversionContext = new CsvConversionContext(outFile, null, csvListNames, csvConversionSchemaName);
        performCsvConversion(List.of(ediFile), outFile, null);
      }
    }
  }

  private void logStartCsvConversion(Collection<File> ediFiles, File outFileOrDir, NamedWriter namedWriter) {
    cliLogger.info("Converting {} file(s) to {} using '{}' schema",
      ediFiles.size(), getDestinationStringForLogging(outFileOrDir, namedWriter), csvConversionSchemaName);
  }

  private String getDestinationStringForLogging(File outFileOrDir, NamedWriter namedWriter) {
    return outFileOrDir != null ? outFileOrDir.getPath() : namedWriter.name();
  }

  private void performCsvConversion(Collection<File> ediFiles, File outFileOrDir, NamedWriter namedWriter) throws IOException {
    // One stopwatch covers the whole batch, so each file's logged time is measured from the start
    // of the first file.
    StopWatch sw = StopWatch.createStarted();

    var claimPaymentContainer = new ClaimPaymentContainer();

    try {
      if (ediFiles.size() == 1)
        cliLogger.info("Converting {} to {}", ediFiles.iterator().next().getPath(), getDestinationStringForLogging(outFileOrDir, namedWriter));

      cliLogger.debug("Conversion schema file: {}", schemaHolder.schemaFile().getPath());
      for (File ediFile : ediFiles) {
        // A single file was already logged above
        if (ediFiles.size() > 1)
          logStartFileProcessing(ediFile);

        // Reset for the next file
        claimPaymentContainer.clearWithCounts();

        // Works on the conversionContext field, whose converter is created lazily on the first
        // chunk that holds data.
        convertFileToCsv(ediFile, conversionContext, claimPaymentContainer);

        // Counts survive the clear() calls made per chunk, because only clearWithCounts resets
        // them.
        logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
      }
    } finally {
      // Always close the output manager
      if (conversionContext.converter() != null)
        conversionContext.converter().outputMgr().close();
    }
  }

  /**
   * Parses the file chunk by chunk and converts each chunk into the shared conversion context.
   */
  private void convertFileToCsv(File ediFile, CsvConversionContext conversionContext,
                                ClaimPaymentContainer claimPaymentContainer) {
    // Incremented only for chunks holding claims or payments, so the type checks below run once
    // per file, on its first data chunk.
    int chunkI = 0;
    // Null until some file of this context yields data; in single-output mode it carries over the
    // converter built for an earlier file.
    CsvConverter converter = conversionContext.converter();

    // try-with-resources closes the parser also when the file is skipped by an early return.
    try (var ediParser = createEdiParser(ediFile)) {
      while (true) {
        // parseChunk merges the chunk into claimPaymentContainer while state holds only the new
        // chunk, so the test below looks at new data and conversion writes everything accumulated,
        // including issues from earlier issue-only chunks.
        var state = parseChunk(claimPaymentContainer, ediParser, chunkSize);
        boolean isDone = state.isDone();

        // Only convert chunks that contain data - a chunk can contain just parsing issues when the file is corrupted.
        if (state.claimPaymentContainer().containsClaims() || state.claimPaymentContainer().containsPayments()) {

          // Initialize the converter based on the TX code of the first TX in the file, all following TXs in the file
          // should be of the same type.
          if (chunkI == 0) {
            var fileTransactionType = claimPaymentContainer.getClaimOrPaymentTransactionType();

            if (transactionTypeFilter != null
                && transactionTypeFilter != fileTransactionType)
            {
              cliLogger.info("File {} contains transactions of type {}, skipping because of the transaction filter {}",
                ediFile.getName(), fileTransactionType.ediCode(), transactionTypeFilter.ediCode());
              // clearWithCounts also zeroes the counts, so the file is later logged with zero
              // converted items.
              claimPaymentContainer.clearWithCounts();
              return;
            }

            // Only the first data-bearing file of a context creates the converter; later files are
            // compared against its schema's type.
            if (converter == null) {
              var transactionType = claimPaymentContainer.getClaimOrPaymentTransactionType();
              converter = conversionContext.initConverter(schemaHolder, outputFormat, transactionType);
            }

            // The file's TX type differs from the one the converter was initialized with, skip the file.
            if (fileTransactionType != converter.schema().transactionTypeInUse()) {
              cliLogger.warn("File {} contains transactions of type {}, but previous files contained {}. Skipping this file",
                ediFile.getName(), fileTransactionType.ediCode(), converter.schema().transactionTypeInUse().ediCode());
              claimPaymentContainer.clearWithCounts();
              return;
            }
          }

          // Writes the accumulated container and clears its items but not its counts, so the chunk
          // log shows running totals for the file.
          convertChunkToCsv(claimPaymentContainer, conversionContext);
          logProcessedChunk(claimPaymentContainer.counts());

          chunkI++;
        }
        if (isDone)
          break;
      }

      // Something is still laying around - clean it up
      if (!claimPaymentContainer.isEmpty() && converter != null)
        convertChunkToCsv(claimPaymentContainer, conversionContext);
    }

  }

  /**
   * Called for each data chunk and once for leftovers after the last chunk; leftovers, typically
   * parsing issues from chunks without claims or payments, are written only when the context
   * already has a converter, from this file or an earlier one sharing the context.
   */
  private void convertChunkToCsv(ClaimPaymentContainer claimPaymentContainer, CsvConversionContext conversionContext) {
    if (claimPaymentContainer.containsClaims() || claimPaymentContainer.containsPayments())
      conversionContext.converter().convert(claimPaymentContainer.getClaimsOrPayments());
    // Write the parsing issues, if requested
    if (isSerializeParsingIssues && claimPaymentContainer.containsParsingIssues())
      convertParsingIssuesToCsv(conversionContext, claimPaymentContainer);
    // clear() drops the items but keeps the counts the per-file log relies on.
    claimPaymentContainer.clear();
  }

  private void convertParsingIssuesToCsv(CsvConversionContext conversionContext, ClaimPaymentContainer claimPaymentContainer) {
    if (conversionContext != null &&
      conversionContext.converter() != null &&
      conversionContext.converter().outputMgr() != null)
    {
      // Each issue is written as a single-column row into the first output list of the schema.
      String listName = conversionContext.converter().schema().getListNamesForOutput().get(0);
      for (ParsingIssue parsingIssue : claimPaymentContainer.parsingIssues()) {
        conversionContext.converter().outputMgr().writeRow(listName, List.of(parsingIssue.toFormattedStringForCsv()));
      }
    } else {
      log.warn("Conversion context or outputMgr is null, unable to serialize parsing issues to CSV.");
    }
  }

  // ===================================== JSON ======================================

  @SneakyThrows
  public void convertFilesToJson(Collection<File> ediFiles, File outFileOrDir, NamedWriter providedNamedWriter) {
    setDefaultChunkSizeIfNeeded();

    // One writer and one JSON document for all inputs: writeStart and writeEnd are called once
    // around every file's content.
    if (isSingleOutput(outFileOrDir)) {
      // A caller-supplied writer is returned unchanged by openOutputForJson and is therefore
      // closed here too.
      try (NamedWriter outNamedWriter = openOutputForJson(null, outFileOrDir, providedNamedWriter);
           JsonObjectSerializer serializer = new JsonObjectSerializer(outNamedWriter.writer(),
             outputFormat == JSONL, isFormatJson))
      {
        // We are serializing one big chunk to the same writer, with the other
        // we will create multiple JSON files, each with its own list of Claim & Payments.
        var claimPaymentContainer = new ClaimPaymentContainer();
        cliLogger.info("Converting {} file(s) to {}", ediFiles.size(), outNamedWriter.name());
        serializer.writeStart();

        for (File ediFile : ediFiles) {
          StopWatch sw = StopWatch.createStarted();

          try (var ediParser = createEdiParser(ediFile)) {
            logStartFileProcessing(ediFile);
            // Resets items and counts left by the previous file.
            claimPaymentContainer.clearWithCounts();
            while (true) {
              var state = parseChunkForJson(claimPaymentContainer, ediParser, chunkSize, serializer);
              if (state.isDone())
                break;
            }
            // Something is still laying around - serialize it
            if (!claimPaymentContainer.isEmpty())
              serialize(claimPaymentContainer, serializer);
            logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
            // Items were already cleared by serialize; clearing counts after logging lets the next
            // file start at zero.
            claimPaymentContainer.clearCounts();
          }
        }
        serializer.writeEnd();
      }
    } else {
      // An existing output directory: each input gets its own writer and a complete JSON document.
      for (File ediFile : ediFiles) {
        try (NamedWriter nameAndWriter = openOutputForJson(ediFile, outFileOrDir, providedNamedWriter)) {
          StopWatch sw = StopWatch.createStarted();
          cliLogger.info("Converting {} to {}", ediFile.getPath(), nameAndWriter.name());
          ClaimPaymentContainer claimPaymentContainer = convertFileToJson(ediFile, nameAndWriter.writer());
          logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
        }
      }
    }
  }

  /**
   * Parses one chunk and serializes everything accumulated. On failure the error is written as an
   * ErrorInfo or as issue records and the document is ended before rethrowing, so the output stays
   * well-formed; in single-output mode the exception also ends the whole run.
   */
  private ClaimPaymentParsingState parseChunkForJson(ClaimPaymentContainer claimPaymentContainer,
                                            EdiParser ediParser, int chunkSize,
                                            JsonObjectSerializer serializer) throws IOException {
    ClaimPaymentParsingState state;
    try {
      state = parseChunk(claimPaymentContainer, ediParser, chunkSize);
    } catch (Exception e) {
      serializeException(e, ediParser, serializer);
      serializer.writeEnd(); // to make sure it's valid JSON
      throw e;
    }
    if (!state.claimPaymentContainer().isEmpty()) {
      serialize(claimPaymentContainer, serializer);
      // The final chunk's totals are reported by logProcessedFile instead.
      if (!state.isDone())
        logProcessedChunk(claimPaymentContainer.counts());
    }
    return state;
  }

  /**
   * If the file is big we'll create several chunks, but have only one output
   * using the chunk writer.
   */
  @SneakyThrows
  private ClaimPaymentContainer convertFileToJson(File ediFile, Writer writer) {
    // Returned so the caller can log its counts; by then its items have been serialized and
    // cleared.
    var claimPaymentContainer = new ClaimPaymentContainer();

    try (var ediParser = createEdiParser(ediFile);
         var serializer = new JsonObjectSerializer(writer,
           outputFormat == JSONL,
           isFormatJson))
    {
      serializer.writeStart();
      while (true) {
        var state = parseChunkForJson(claimPaymentContainer, ediParser, chunkSize, serializer);
        if (state.isDone())
          break;
      }
      if (!claimPaymentContainer.isEmpty())
        serialize(claimPaymentContainer, serializer);
      serializer.writeEnd();
    }
    return claimPaymentContainer;
  }

  private boolean isSingleOutput(File outFileOrDir) {
    // True for null, a regular file or a path that does not exist yet; only an existing directory
    // selects one output per input. Example: absent out/result.json gives single output, an
    // existing out/ gives per-file output.
    return outFileOrDir == null || !outFileOrDir.isDirectory() || !outFileOrDir.exists();
  }

  @SneakyThrows
  private NamedWriter openOutputForJson(File ediFile, File outFileOrDir, NamedWriter namedWriter) {
    if (namedWriter != null)
      return namedWriter;

    // Within the serialization loop we need fresh writers to create separate files
    File outFile = determineOutputFile(ediFile, outFileOrDir);
    // Creates the parent of outFileOrDir rather than of outFile; in single-output mode both share
    // that parent, and in per-file mode the directory already exists.
    File parentDir = outFileOrDir.getParentFile();
    if (parentDir != null)
      FileUtils.forceMkdir(parentDir);
    // An existing output file is truncated and overwritten.
    Writer writer = Files.newBufferedWriter(outFile.toPath(), CREATE, TRUNCATE_EXISTING);
    return new NamedWriter(outFile.getPath(), writer);
  }

  private EdiParser createEdiParser(File ediFile) {
    // A fresh parser per file, carrying the split-mode, resolver and issue-limit settings.
    return new EdiParser(ediFile)
      .isSplitMode(isSplitMode)
      .codeResolver(codeResolver)
      .maxNumberOfIssues(maxNumberOfIssues);
  }

  /**
   * Directory target: out/claims.edi-style inputs map to the directory plus the input's base name
   * plus the format extension. File target: kept if it has an extension, otherwise the extension
   * is appended, so result gains one while result.txt stays. ediFile is read only in the directory
   * case, so single-output calls may pass null.
   */
  private File determineOutputFile(File ediFile, File outputFileOrDir) {
    File outFile = outputFileOrDir;
    if (outputFileOrDir.isDirectory()) {
      String outFileName = getBaseName(ediFile.getAbsolutePath());
      outFile = new File(outputFileOrDir, outFileName + getExt());
    } else {
      String ext = getExtension(outFile.getName());
      if (isBlank(ext))
        outFile = new File(outFile.getAbsolutePath() + getExt());
    }
    return outFile;
  }

  private String getExt() {
    return "." + outputFormat.extension();
  }

  // ===================================== END JSON ======================================

  private ClaimPaymentParsingState parseChunk(ClaimPaymentContainer claimPaymentContainer, EdiParser ediParser, int chunkSize) {
    // Asks the parser for the next chunk, limited by chunkSize.
    EdiParsingResults ediParsingResults = ediParser.parse(chunkSize);
    ClaimPaymentContainer claimPaymentContainerForChunk = ClaimPaymentContainer.fromParsingResults(ediParsingResults, false);
    // Merges the chunk into the caller's accumulator, whose counts feed the logs; the returned
    // state keeps only this chunk's container, so callers can tell whether this chunk alone
    // produced data.
    claimPaymentContainer.add(claimPaymentContainerForChunk);
    return new ClaimPaymentParsingState(claimPaymentContainerForChunk, ediParsingResults);
  }

  /**
   * Writes claims, then payments, then raw segments, then parsing issues when enabled, each as its
   * own serialized object; clearing and flushing afterwards pushes each chunk out before the next
   * is parsed.
   */
  private void serialize(ClaimPaymentContainer claimPaymentContainer,
                         JsonObjectSerializer serializer) throws IOException {
    serializeArray(claimPaymentContainer.claims(), serializer);
    serializeArray(claimPaymentContainer.payments(), serializer);
    if (claimPaymentContainer.segments() != null) {
      // Segments are JsonNodes
      for (JsonNode jsonNode : claimPaymentContainer.segments()) {
        serializer.serialize(jsonNode);
      }
    }
    if (isSerializeParsingIssues && claimPaymentContainer.parsingIssues() != null)
      serializeParsingIssues(serializer, claimPaymentContainer.parsingIssues());
    // Prepare for the next chunk
    claimPaymentContainer.clear();
    serializer.flush(); // a good enough place to flush
  }

  private void serializeArray(Collection<? extends ClaimOrPayment> claimOrPayments,
                              JsonObjectSerializer serializer) throws IOException {
    if (claimOrPayments != null) {
      for (ClaimOrPayment cp : claimOrPayments) {
        serializer.serialize(cp);
      }
    }
  }

  private void serializeException(Exception exception, EdiParser ediParser, JsonObjectSerializer serializer) throws IOException {
    // With no parser, the error record carries no file name.
    FileInfo fileInfo = ediParser != null ? ediParser.fileInfo() : null;
    // Parser exceptions that carry issues become one record per issue instead of one generic
    // error.
    if (exception instanceof EdiParserException ediParserException && ediParserException.hasIssues())
      serializeParsingIssues(serializer, ediParserException.issues());
    else
      serializeErrorInfo(new ErrorInfo(exception), serializer, fileInfo);
  }

  private void serializeParsingIssues(JsonObjectSerializer serializer, List<ParsingIssue> parsingIssues) throws IOException {
    for (ParsingIssue parsingIssue : parsingIssues) {
      // Issue records are written without a file name.
      serializeErrorInfo(parsingIssue.toErrorInfo(), serializer, null);
    }
  }

  private void serializeErrorInfo(ErrorInfo errorInfo, JsonObjectSerializer serializer, FileInfo fileInfo) throws IOException {
    if (fileInfo != null)
      errorInfo.fileName(fileInfo.name());
    serializer.serialize(errorInfo);
  }

  // ==================================== Logging ======================================

  /**
   * Only logged if files are big and we have multiple chunks.
   */
  private void logProcessedChunk(ClaimPaymentContainer.Counts totalCounts) {
    // Example: in non-split mode a chunk with 5 transactions is logged; in split mode only claim
    // or payment counts trigger a line.
    if ((!isSplitMode && totalCounts.tranCount() > 0)
        || (isSplitMode && totalCounts.claimCount() > 0)
        || totalCounts.paymentCount() > 0)
    {
      String msg = createLogMessage(totalCounts);
      msg += " ...";
      cliLogger.info(msg);
    }
  }

  private void logStartFileProcessing(File ediFile) {
    cliLogger.info("Converting {}", ediFile.getPath());
  }

  private void logProcessedFile(ClaimPaymentContainer.Counts totalCounts, File ediFile, StopWatch sw) {
    String msg = createLogMessage(totalCounts);
    if (ediFile != null)
      msg = msg + " from " + ediFile.getName();
    msg += " in {}";
    // The stopwatch fills the placeholder through its toString, which renders the elapsed time.
    cliLogger.info(msg, sw);
  }

  private String createLogMessage(ClaimPaymentContainer.Counts totalCounts) {
    String msg = "Converted";
    String countMsg = "";
    // Example: non-split with 4 transactions and 4 claims gives "Converted 4 transaction(s) 4
    // claim(s)". The "0 items" fallback can only apply in split mode, since non-split always adds
    // the transaction count.
    if (!isSplitMode)
      countMsg += format(" %d transaction(s)", totalCounts.tranCount());
    if (totalCounts.claimCount() > 0)
      countMsg += format(" %d claim(s)", totalCounts.claimCount());
    if (totalCounts.paymentCount() > 0)
      countMsg += format(" %d payment(s)", totalCounts.paymentCount());
    if (isBlank(countMsg))
      countMsg = " 0 items";
    msg = msg + countMsg;
    return msg;
  }
}
