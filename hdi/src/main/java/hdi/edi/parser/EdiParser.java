/*
 * Parses an EDI source into EdiParsingResults by driving a lazily created LegacyEdiParser and
 * wrapping its segments in EdiSeg or EdiTransactionSeg objects. Every public parse call checks the
 * license and creates the legacy parser on first use. It then takes one of two paths: transaction
 * mode reads whole transactions (or all segments) per batch, while split mode, switched on by
 * parse837 and parse835, reads one CLM, CLP or INS chunk at a time and reuses one results object
 * across calls. Both paths collect code entities, resolve them when a resolver is set, prepare
 * derived values on claims and payments, and move the parser's issues into the results. Strict,
 * fragment, issue-logging and issue-limit settings take effect only if set before the first parse,
 * because the legacy parser reads them once at creation.
 */
package hdi.edi.parser;

import hdi.edi.codecollector.CodeEntityCollector;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.license.LicenseReader;
import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.io.Closeable;
import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Main EDI parser class that clients interact with to parse EDI files.
 *
 * @see ClaimOrPayment
 */
@Slf4j
@Setter
@Accessors(fluent = true)
public class EdiParser implements Closeable {
  /**
   * Read once, in the constructor, to initialise maxNumberOfIssues.
   */
  public static final String MAX_NUMBER_OF_ISSUES_ENV_NAME = "EDI_PARSER_MAX_WARNINGS";
  public static final int DEFAULT_MAX_NUMBER_OF_ISSUES = 50;

  /**
   * Optional; when null, collected code entities are added to the results unresolved.
   */
  private CodeEntityResolver codeResolver;
  @Getter
  private final FileInfo fileInfo;
  /**
   * Created by initLegacyParser on the first parse call and reused by later calls instead of being
   * recreated.
   */
  @Setter(AccessLevel.NONE)
  private LegacyEdiParser legacyParser;
 private final CodeEntityCollector codeEntityCollector = new CodeEntityCollector();
 /**
  * Whether to build loop hierarchies while parsing.
  */
  private boolean buildLoopHierarchy = true;
 /**
  * Whether fragment mode is passed to the legacy parser.
  */
 private boolean isFragmentMode = false;
  /**
   * Whether parsing issues should be logged or not.
   */
 private boolean isSuppressIssueLogging = false;
 /**
  * Whether strict mode is passed to the legacy parser.
  */
  private boolean isStrictMode = false;

  /**
   * Set by parse837 and parse835 and never reset here, so afterwards every parse call on this
   * instance takes the split path.
   */
  private boolean isSplitMode = false;
  /**
   * Maximum number of parsing issues; defaults to the value of {@link #MAX_NUMBER_OF_ISSUES_ENV_NAME}
   * or {@link #DEFAULT_MAX_NUMBER_OF_ISSUES}.
   */
  private int maxNumberOfIssues;

  private final LicenseReader licenseReader = new LicenseReader();

  @Setter(AccessLevel.NONE)
  private EdiParsingResults curParsingResultsForBatch;
  /**
   * Only child segments with this hash tag are kept when the transaction is trimmed between split
   * chunks.
   */
  private static final Set<String> SEGMENT_KEYS_TO_PRESERVE = Set.of("LX__2000");

  public EdiParser(File ediFile) {
    this(new FileInfo(ediFile));
  }

  public EdiParser(Reader reader) {
    this(new FileInfo(null, reader));
  }

  public EdiParser(FileInfo fileInfo) {
    this.fileInfo = fileInfo;
    this.maxNumberOfIssues = getMaxNumberOfIssues ();
  }

  /**
   * Returns 50 when the variable is unset or not an integer; any integer that does parse,
   * including zero or a negative one, is used as given.
   */
  private int getMaxNumberOfIssues () {
    String maxNumberOfIssuesStr = System.getenv (MAX_NUMBER_OF_ISSUES_ENV_NAME);
    if (maxNumberOfIssuesStr != null) {
      try {
        return Integer.parseInt (maxNumberOfIssuesStr);
      } catch (NumberFormatException e) {
        log.warn ("Invalid value for environment variable {}: {}", MAX_NUMBER_OF_ISSUES_ENV_NAME, maxNumberOfIssuesStr);
        return DEFAULT_MAX_NUMBER_OF_ISSUES;
      }
    }
    return DEFAULT_MAX_NUMBER_OF_ISSUES;
  }

  public List<Claim> parse837 (int batchSize) {
    isSplitMode = true;
    return parse (batchSize).claims ();
  }

  public List<Payment> parse835 (int batchSize) {
    isSplitMode = true;
    return parse (batchSize).payments ();
  }

  /**
   * A batch size of -1 means no limit, so the whole input is read in one call.
   */
  public EdiParsingResults parse() {
    return parse(-1);
  }

  public EdiParsingResults parse(int batchSize) {
    return parse(batchSize, true);
  }

  public List<EdiSeg> parseAllSegs() {
    return parseAll().segs();
  }

  /**
   * Passing false keeps segments outside transactions as well as ST transactions.
   */
  public EdiParsingResults parseAll() {
    return parse(-1, false);
  }

  private EdiParsingResults parse(int batchSize, boolean isTransactionsOnly) {
    // The license check runs before the legacy parser is created or any input is read.
    licenseReader.checkLicense();
    initLegacyParser();
    if (isSplitMode) {
      return parseBatchOfClaimsOrPayments(batchSize);
    } else {
      return parseBatchOfTransactions(batchSize, isTransactionsOnly);
    }
  }

  @NotNull
  private EdiParsingResults parseBatchOfTransactions(int batchSize, boolean isTransactionsOnly) {
    EdiParsingResults results = new EdiParsingResults(fileInfo);

    List<EdiSeg> segs = new ArrayList<>();
    List<EdiSeg> segsFromBatch = new ArrayList<>();
    int segCount = 0;
    if (!isTransactionsOnly) {
      legacyParser.stopSegTypes(List.of());
    }
    // batchSize counts chunks returned by parseNextTranOrAllSegments, not segments, and a negative
    // value loops until an empty chunk; for example, batchSize 2 stops after two non-empty chunks
    // and leaves isDone false.
    while (segCount < batchSize || batchSize < 0) {
      segsFromBatch = parseNextTranOrAllSegments(legacyParser, results, isTransactionsOnly);
      if (segsFromBatch.isEmpty()) break;
      segs.addAll(segsFromBatch);
      segCount++;
    }
    // Only an empty chunk closes the parser and marks the results done; with batchSize 0 the loop
    // never runs, so the initial empty list does this at once.
    if (segsFromBatch.isEmpty()) {
      legacyParser.close();
      results.isDone(true);
    }
    results.ediSeparators(legacyParser.ediSeparators());
    log.debug("Parsed {} root segment(s)", segCount);

    results.segs(segs);

    prepDerived(results);
    copyParsingIssues(legacyParser, results);
    return results;
  }

  private List<EdiSeg> parseNextTranOrAllSegments(LegacyEdiParser legacyParser, EdiParsingResults ediParsingResults, boolean isTransactionsOnly) {
    List<EdiSeg> segs = new ArrayList<>();
    List<EdiSegment> legacyEdiSegs = legacyParser.parseSegments();
    ediParsingResults.parsedSegIndex(0);
    for (EdiSegment legacySeg : legacyEdiSegs) {
      if (legacySeg.type() == SegmentType.ST) {
        // Loop hierarchies are built only when the legacy parser has no transaction schema.
        boolean buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;

        segs.add(new EdiTransactionSeg(legacySeg, buildLoops, ediParsingResults)
            .transactionType(legacyParser.currentTransactionType()));
      } else if (!isTransactionsOnly) {
        segs.add(new EdiSeg(legacySeg, buildLoopHierarchy, ediParsingResults));
      }
    }

    // Code entities are gathered from this chunk's segments only and appended to the results.
    CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(segs);
    if (codeResolver != null) {
      codeResolver.resolve(codeEntHolder);
    }
    ediParsingResults.addCodeEntities(codeEntHolder.codes());

    return segs;
  }

  private EdiParsingResults parseBatchOfClaimsOrPayments(int batchSize) {
    legacyParser.splitSegTypes(List.of(SegmentType.CLM, SegmentType.CLP, SegmentType.INS));

    // The first split call creates the results; later calls clear the batch entries in place.
    if (curParsingResultsForBatch == null) {
      curParsingResultsForBatch = new EdiParsingResults(fileInfo);
    } else {
      curParsingResultsForBatch.clearEntsForClaimPaymentBatch();
    }
    EdiParsingResults ediParsingResults = curParsingResultsForBatch;

    // Once done, further calls return the same cleared results without reading input.
    if (ediParsingResults.isDone()) return ediParsingResults;

    int claimPaymentCount = 0;
    // The count is checked only after each chunk, so a batch ends once the results hold at least
    // batchSize claims or payments, or when input ends; a batchSize of 0 parses nothing.
    while (claimPaymentCount < batchSize || batchSize < 0) {
      parseBySplitSeg(ediParsingResults);
      claimPaymentCount = ediParsingResults.claimAndPaymentCount();
      if (ediParsingResults.isDone()) break;
    }
    copyParsingIssues(legacyParser, ediParsingResults);
    log.debug("Parsed {} claim(s) or payment(s) in split mode", claimPaymentCount);
    return ediParsingResults;
  }

  private void parseBySplitSeg(EdiParsingResults ediParsingResults) {
    ediParsingResults.clearEntsForClaimPaymentChunk();
    // The previous root is captured before parsing, both to trim its children and to compare it
    // with the new root afterwards.
    EdiSegment oldRootSeg = legacyParser.getCurrentRootParent();
    if (oldRootSeg != null) {
      clearTransactionChildSegsForSplit(oldRootSeg);
    }

    legacyParser.parseSegments();
    EdiSegment rootSeg = legacyParser.getCurrentRootParent();
    if (rootSeg != null) {
      // The same root object means this chunk continues the previous transaction.
      ediParsingResults.isPreserveTransaction(oldRootSeg == rootSeg);
      boolean buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
      EdiTransactionSeg seg = new EdiTransactionSeg(rootSeg, buildLoops, ediParsingResults)
          .transactionType(legacyParser.currentTransactionType());
      ediParsingResults.segs().add(seg);

      ediParsingResults.ediSeparators(legacyParser.ediSeparators());

      prepDerived(ediParsingResults);

      CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(List.of(seg));
      if (codeResolver != null) {
        codeResolver.resolve(codeEntHolder);
      }
      ediParsingResults.addCodeEntities(codeEntHolder.codes());
    } else {
      legacyParser.close();
      ediParsingResults.isDone(true);
    }
  }

  private void clearTransactionChildSegsForSplit(EdiSegment transactionSegment) {
    // Keeps only the child segments whose keys must survive between split chunks
    // Keyed by hashTag: of several children with the same key, the last one is kept, at the first
    // one's position.
    Map<String, EdiSegment> childSegMap = new LinkedHashMap<>();
    for (EdiSegment childSeg : transactionSegment.segments()) {
      var hashKey = childSeg.hashTag();
      if (SEGMENT_KEYS_TO_PRESERVE.contains(hashKey)) {
        // A preserved segment loses its own children, so only the segment itself carries over into
        // the next chunk.
        childSeg.segments(new ArrayList<>());
        childSegMap.put(hashKey, childSeg);
      }
    }
    transactionSegment.segments(new ArrayList<>(childSegMap.values()));
  }

  /**
   * Payments are prepared before claims; it runs on everything the results currently hold.
   */
  private void prepDerived(EdiParsingResults parsingResults) {
    parsingResults.payments().forEach(ClaimOrPayment::prepDerived);
    parsingResults.claims().forEach(ClaimOrPayment::prepDerived);
  }

  private void copyParsingIssues(LegacyEdiParser legacyParser, EdiParsingResults parsingResults) {
    // Moves the legacy parser's issues into the results
    parsingResults.addParsingIssues(legacyParser.parsingIssues());
    // Clearing after copying stops the same issues from being added again on the next call.
    legacyParser.parsingIssues().clear();
  }

  private void initLegacyParser() {
    // Created only once; changes to the parser settings after this point do not reach the legacy
    // parser.
    if (this.legacyParser == null) {
      this.legacyParser =
          new LegacyEdiParser(fileInfo, isStrictMode, isFragmentMode, isSuppressIssueLogging)
              .maxNumberOfIssues (maxNumberOfIssues);
    }
  }

  @Override
  public void close() {
    // Does nothing when no parse call ever created the legacy parser.
    if (legacyParser != null) {
      legacyParser.close();
    }
  }
}
