package hdi.edi.legacyparser;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.util.Loggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;

/**
 * Streaming X12 tokenizer behind {@link hdi.edi.parser.EdiParser}: reads the file content and returns
 * {@link EdiSegment} trees.
 */
@Slf4j
@Accessors(fluent = true)
public class LegacyEdiParser {
    /**
     * Logger for parsing issues; the CLI swaps it for a file-only logger.
     */
    public static Logger parsingIssuesLogger = Loggers.ediConsoleLogger;

    private final FileInfo fileInfo;
    private final boolean isStrictMode;
    private final boolean isFragmentMode;
    private final boolean isSuppressIssueLogging;
    @Setter
    private int maxNumberOfIssues;
    /** Segment types that end a parseSegments() call; empty: parse to the end */
    @Setter
    private List<SegmentType> stopSegTypes;
    /** Segment types whose loops are parsed one per call in split mode */
    @Setter
    private List<SegmentType> splitSegTypes;
    @Getter
    private TransactionSchema transactionSchema;
    @Getter
    private TransactionType currentTransactionType;
    @Getter
    private EdiSeparators ediSeparators;
    @Getter
    private final List<ParsingIssue> parsingIssues = new ArrayList<>();
    private BufferedReader reader;

    public LegacyEdiParser(FileInfo fileInfo, boolean isStrictMode, boolean isFragmentMode,
                           boolean isSuppressIssueLogging) {
        this.fileInfo = fileInfo;
        this.isStrictMode = isStrictMode;
        this.isFragmentMode = isFragmentMode;
        this.isSuppressIssueLogging = isSuppressIssueLogging;
    }

    public List<EdiSegment> parseSegments() {
        throw new UnsupportedOperationException("TODO #3");
    }

    public EdiSegment getCurrentRootParent() {
        throw new UnsupportedOperationException("TODO #4");
    }

    /**
     * Closes the input; may be called more than once.
     */
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("Error closing the input of {}: {}", fileInfo.name(), e.toString());
            }
            reader = null;
        }
    }
}
