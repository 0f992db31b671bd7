package hdi.edi.legacyparser;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.X12Dictionary.EltDef;
import hdi.edi.legacyparser.X12Dictionary.LoopDef;
import hdi.edi.legacyparser.X12Dictionary.SegDef;
import hdi.edi.openedi.InputStandardType;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.InvalidEdiException;
import hdi.edi.parser.IsaParser;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.ParsingIssueSeverity;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.parserhelper.ParsedLine;
import hdi.edi.parserhelper.ParsingError;
import hdi.util.Loggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Streaming X12 tokenizer behind {@link hdi.edi.parser.EdiParser}: reads the file content and returns
 * {@link EdiSegment} trees.
 * <p>
 * Each transaction (ST..SE) is one tree: ST is the root, a loop's first segment (its leader) is the
 * parent of the loop's other segments and of its child loops, as given by the loop table of the
 * {@link X12Dictionary}. Envelope segments (ISA, GS, GE, IEA) are roots of their own; when the parser
 * stops at segments (transaction or split mode), the enclosing GS is also the first child of each
 * ST, so that the transaction gets the group's control number. Element names and types come from
 * the dictionary; each element holder gets its own {@link ElementDictionary}.
 * <p>
 * Issues are warnings, at most maxNumberOfIssues per file (negative: no limit). In strict mode the
 * structural ones (envelope, unknown segment, segment count) throw an {@link InvalidEdiException}
 * instead. In fragment mode segments need no ISA/GS/ST envelope: outside a transaction they are
 * roots without issues.
 */
@Slf4j
@Accessors(fluent = true)
public class LegacyEdiParser {
    /**
     * Logger for parsing issues; the CLI swaps it for a file-only logger.
     */
    public static Logger parsingIssuesLogger = Loggers.ediConsoleLogger;

    private static final Set<String> ENVELOPE_TAGS = Set.of("ISA", "GS", "GE", "IEA", "TA1");

    private final FileInfo fileInfo;
    private final boolean isStrictMode;
    private final boolean isFragmentMode;
    private final boolean isSuppressIssueLogging;
    @Setter
    private int maxNumberOfIssues = EdiParser.DEFAULT_MAX_NUMBER_OF_ISSUES;
    /** Issues of the whole file, for maxNumberOfIssues */
    private int issueCount;
    /** Segment types that end a parseSegments() call; empty: parse to the end */
    @Setter
    private List<SegmentType> stopSegTypes = List.of(SegmentType.SE);
    /** Segment types whose loops are parsed one per call in split mode; null: transaction mode */
    @Setter
    private List<SegmentType> splitSegTypes;
    /** Root (ST) of the transaction of the last split-mode call; null before and after the input */
    private EdiSegment currentRootParent;
    /** Whether the current call has parsed a segment of splitSegTypes */
    private boolean isSplitSegParsed;
    @Getter
    private TransactionSchema transactionSchema;
    @Getter
    private TransactionType currentTransactionType;
    @Getter
    private EdiSeparators ediSeparators;
    @Getter
    private final List<ParsingIssue> parsingIssues = new ArrayList<>();
    private BufferedReader reader;

    private final X12Dictionary dictionary = X12Dictionary.get();
    private final ValueParser valueParser = new ValueParser();
    private boolean isStarted;
    private boolean isEndOfInput;
    private char elementSeparator;
    private char segmentTerminator;
    private char componentSeparator;
    /** null when the file has no usable repetition separator (e.g. "U" in 004010) */
    private String repetitionSeparator;
    private int lineNumber;
    private int segmentCount;
    /** Segment read ahead that belongs to the next call */
    private RawSegment pendingSegment;
    /** Segment being processed, for the issues */
    private RawSegment curRawSegment;

    /** GS of the open functional group; null outside groups */
    private EdiSegment groupHeader;
    /** Root (ST) of the open transaction; null between transactions */
    private EdiSegment tranRoot;
    private int tranSegmentCount;
    private List<LoopDef> loopTable = List.of();
    /** Open loops, the transaction level first */
    private final List<OpenLoop> openLoops = new ArrayList<>();

    private record RawSegment(String text, int lineNumber, int segmentNumber) {
    }

    private record OpenLoop(LoopDef def, EdiSegment leader) {
        String loopId() {
            return def == null ? null : def.id();
        }
    }

    public LegacyEdiParser(FileInfo fileInfo, boolean isStrictMode, boolean isFragmentMode,
                           boolean isSuppressIssueLogging) {
        this.fileInfo = fileInfo;
        this.isStrictMode = isStrictMode;
        this.isFragmentMode = isFragmentMode;
        this.isSuppressIssueLogging = isSuppressIssueLogging;
    }

    /**
     * Parses up to the end of the next transaction (after a segment of stopSegTypes; empty: to the
     * end of the input) and returns the root segments read on the way, envelope segments
     * included. Returns an empty list once the input is exhausted.
     * <p>
     * With splitSegTypes, a call also ends before the second segment of those types, which is kept
     * for the next call: each call parses one CLM, CLP or INS loop (the first one with the header
     * before it) into the tree of {@link #getCurrentRootParent()}.
     */
    public List<EdiSegment> parseSegments() {
        List<EdiSegment> roots = new ArrayList<>();
        isSplitSegParsed = false;
        if (tranRoot == null) {
            currentRootParent = null;
        }
        if (!start()) {
            return roots;
        }
        RawSegment raw;
        while ((raw = nextRawSegment()) != null) {
            if (processSegment(raw, roots)) {
                return roots;
            }
        }
        if (tranRoot != null) {
            addStructuralIssue(null, "Transaction set %s is not closed by an SE segment", tranRoot.getRawElt(2));
            endTransaction();
        }
        return roots;
    }

    /**
     * The ST segment whose tree the last call added to: the same object for every call within one
     * transaction. Null before the first call and once the input is exhausted.
     */
    public EdiSegment getCurrentRootParent() {
        return currentRootParent;
    }

    /**
     * Closes the input; may be called more than once. The separators stay available.
     */
    public void close() {
        isEndOfInput = true;
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("Error closing the input of {}: {}", fileInfo.name(), e.toString());
            }
            reader = null;
        }
    }

    /**
     * Opens the input on the first call and reads the separators from the ISA.
     *
     * @return false once the input is closed
     */
    private boolean start() {
        if (!isStarted) {
            isStarted = true;
            try {
                reader = fileInfo.getContent();
                ediSeparators = IsaParser.attemptToParseISAV5andV4(reader);
            } catch (IOException e) {
                throw new EdiParserException("Unable to read %s: %s", fileInfo.name(), e.toString());
            }
            elementSeparator = ediSeparators.elementSeparator().charAt(0);
            segmentTerminator = ediSeparators.segmentTerminator().charAt(0);
            componentSeparator = StringUtils.defaultIfEmpty(ediSeparators.componentElementSeparator(), ":").charAt(0);
            String repetition = ediSeparators.repetitionSeparator();
            // ISA11 is a separator only from 00501 on; before, it is the standards id, e.g. "U"
            if (StringUtils.length(repetition) == 1 && !StringUtils.isAlphanumericSpace(repetition)
                    && repetition.charAt(0) != elementSeparator && repetition.charAt(0) != componentSeparator
                    && repetition.charAt(0) != segmentTerminator) {
                repetitionSeparator = repetition;
            }
            if (ediSeparators.isaParsingErrorMessage() != null) {
                addStructuralIssue(null, ediSeparators.isaParsingErrorMessage());
            } else if (ediSeparators.isIsaNotFound() && !isFragmentMode) {
                addStructuralIssue(null, "No ISA segment found, default separators are used");
            }
        }
        return reader != null;
    }

    /**
     * @return the next segment's text without terminator and line breaks, or null at the end
     */
    private RawSegment nextRawSegment() {
        if (pendingSegment != null) {
            RawSegment raw = pendingSegment;
            pendingSegment = null;
            return raw;
        }
        if (reader == null || isEndOfInput) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        int startLine = -1;
        try {
            int ch;
            while ((ch = reader.read()) >= 0) {
                if (ch == '\n') {
                    lineNumber++;
                }
                if (ch == segmentTerminator) {
                    if (startLine >= 0) {
                        break;
                    }
                } else if (startLine < 0 && Character.isWhitespace(ch)) {
                    // blank text between segments
                } else if (ch != '\n' && ch != '\r') {
                    // line breaks inside a segment are wrapping, not data
                    if (startLine < 0) {
                        startLine = lineNumber;
                    }
                    buf.append((char) ch);
                }
            }
            isEndOfInput = ch < 0;
        } catch (IOException e) {
            throw new EdiParserException("Unable to read %s: %s", fileInfo.name(), e.toString());
        }
        if (startLine < 0) {
            return null;
        }
        segmentCount++;
        return new RawSegment(StringUtils.stripEnd(buf.toString(), null), startLine, segmentCount);
    }

    /**
     * Builds the segment and attaches it to its loop or to the roots.
     *
     * @return true when the call must return (a stop segment or the end of a transaction)
     */
    private boolean processSegment(RawSegment raw, List<EdiSegment> roots) {
        curRawSegment = raw;
        String[] tokens = StringUtils.splitPreserveAllTokens(raw.text(), elementSeparator);
        String tag = StringUtils.upperCase(StringUtils.strip(tokens[0]));
        boolean isEnvelope = ENVELOPE_TAGS.contains(tag);
        if (tranRoot != null && (isEnvelope || "ST".equals(tag))) {
            addStructuralIssue(topLoopId(), "Transaction set %s is not closed by an SE segment before %s",
                    tranRoot.getRawElt(2), tag);
            endTransaction();
            pendingSegment = raw;
            return stopSegTypes.contains(SegmentType.SE);
        }
        SegmentType type = SegmentType.fromTag(tag);
        if (tranRoot != null && splitSegTypes != null && type != null && splitSegTypes.contains(type)) {
            if (isSplitSegParsed) {
                pendingSegment = raw;
                return true;
            }
            isSplitSegParsed = true;
        }
        EdiSegment seg = new EdiSegment();
        seg.tag(tag).type(type);
        SegDef segDef = dictionary.segDef(tag);
        if (segDef == null && seg.type() == null) {
            addStructuralIssue(topLoopId(),
                    tag.matches("[A-Z][A-Z0-9]{1,2}") ? "Unknown segment %s" : "Invalid segment id '%s'", tag);
        }
        boolean isTranEnd = false;
        if (tranRoot == null) {
            seg.name(segName(seg, tokens, null, false));
            addElements(seg, segDef, tokens);
            roots.add(seg);
            if ("GS".equals(tag)) {
                groupHeader = seg;
            } else if ("GE".equals(tag)) {
                groupHeader = null;
            } else if ("ST".equals(tag)) {
                startTransaction(seg);
            } else if (!isEnvelope && !isFragmentMode) {
                addStructuralIssue(null, "Segment %s is outside of a transaction set (ST..SE)", tag);
            }
        } else {
            tranSegmentCount++;
            if ("SE".equals(tag)) {
                seg.name(segName(seg, tokens, null, false));
                tranRoot.segments().add(seg);
                addElements(seg, segDef, tokens);
                checkTransactionEnd(seg);
                endTransaction();
                isTranEnd = true;
            } else {
                placeInLoop(seg, tokens);
                addElements(seg, segDef, tokens);
            }
        }
        return (isTranEnd && stopSegTypes.contains(SegmentType.SE))
                || (!isTranEnd && seg.type() != null && stopSegTypes.contains(seg.type()));
    }

    private void startTransaction(EdiSegment st) {
        tranRoot = st;
        currentRootParent = st;
        tranSegmentCount = 1;
        currentTransactionType = TransactionType.fromST(st);
        String tranKey = currentTransactionType != null && currentTransactionType.ediCode() != null
                ? currentTransactionType.ediCode() : StringUtils.strip(st.getRawElt(1));
        loopTable = dictionary.loops(tranKey);
        openLoops.clear();
        openLoops.add(new OpenLoop(null, st));
        // all-segments output (no stop segments) lists the GS as a root only
        if (groupHeader != null && !stopSegTypes.isEmpty()) {
            st.segments().add(groupHeader);
        }
    }

    private void checkTransactionEnd(EdiSegment se) {
        String count = StringUtils.strip(se.getRawElt(1));
        if (StringUtils.isNumeric(count) && Integer.parseInt(count) != tranSegmentCount) {
            addStructuralIssue(null, "SE segment count %s does not match the %d segments of the transaction set",
                    count, tranSegmentCount);
        }
        String controlNumber = StringUtils.strip(se.getRawElt(2));
        if (controlNumber != null && !controlNumber.equals(StringUtils.strip(tranRoot.getRawElt(2)))) {
            addStructuralIssue(null, "SE control number %s does not match ST control number %s", controlNumber,
                    tranRoot.getRawElt(2));
        }
    }

    private void endTransaction() {
        tranRoot = null;
        openLoops.clear();
    }

    private String topLoopId() {
        return openLoops.isEmpty() ? null : openLoops.get(openLoops.size() - 1).loopId();
    }

    /**
     * A segment that leads a loop whose parent loop is open starts that loop (the innermost such
     * parent wins) and closes the loops below the parent; any other segment joins the innermost
     * open loop.
     */
    private void placeInLoop(EdiSegment seg, String[] tokens) {
        String code = element(tokens, "HL".equals(seg.tag()) ? 3 : 1);
        LoopDef leaderOf = null;
        int parentDepth = -1;
        for (int depth = 0; depth < openLoops.size(); depth++) {
            String openLoopId = openLoops.get(depth).loopId();
            for (LoopDef def : loopTable) {
                if (def.leaderTag().equals(seg.tag()) && Objects.equals(def.parentId(), openLoopId)
                        && (def.codes().isEmpty() || def.codes().contains(code))) {
                    leaderOf = def;
                    parentDepth = depth;
                }
            }
        }
        if (leaderOf != null) {
            while (openLoops.size() > parentDepth + 1) {
                openLoops.remove(openLoops.size() - 1);
            }
            parentOf(openLoops.get(parentDepth).leader(), leaderOf.anchorTag()).segments().add(seg);
            seg.loop(leaderOf.id());
            if (leaderOf.id() != null) {
                openLoops.add(new OpenLoop(leaderOf, seg));
            }
            seg.name(segName(seg, tokens, leaderOf, true));
        } else {
            OpenLoop top = openLoops.get(openLoops.size() - 1);
            top.leader().segments().add(seg);
            seg.loop(top.loopId());
            seg.name(segName(seg, tokens, top.def(), false));
        }
    }

    /**
     * The loop leader, or its last child with the anchor tag (e.g. SBR in 2000B, so that the
     * subscriber and payer names belong to the subscriber information).
     */
    private static EdiSegment parentOf(EdiSegment leader, String anchorTag) {
        List<EdiSegment> children = leader.segments();
        for (int i = children.size() - 1; anchorTag != null && i >= 0; i--) {
            if (anchorTag.equals(children.get(i).tag())) {
                return children.get(i);
            }
        }
        return leader;
    }

    private String segName(EdiSegment seg, String[] tokens, LoopDef loopDef, boolean isLeader) {
        String tag = seg.tag();
        if (loopDef != null) {
            String name = loopDef.segNames().get(tag + "*" + element(tokens, 1));
            if (name == null) {
                name = loopDef.segNames().get(tag);
            }
            if (name == null && loopDef.isNameLoop() && dictionary.nameLoopSuffix(tag) != null) {
                name = loopDef.name() + "_" + dictionary.nameLoopSuffix(tag);
            }
            if (name == null && isLeader) {
                name = loopDef.name();
            }
            if (name != null) {
                return name;
            }
        }
        SegDef segDef = dictionary.segDef(tag);
        return segDef != null ? segDef.name() : tag;
    }

    private static String element(String[] tokens, int pos) {
        return pos < tokens.length ? StringUtils.strip(tokens[pos]) : null;
    }

    /**
     * One holder per element position; names from the dictionary, qualifier-dependent names by the
     * code in element 1, unknown elements named TAGnn.
     */
    private void addElements(EdiSegment seg, SegDef segDef, String[] tokens) {
        String tag = seg.tag();
        boolean isIsa = "ISA".equals(tag);
        String code = element(tokens, 1);
        for (int pos = 1; pos < tokens.length; pos++) {
            EltDef def = segDef == null ? null : segDef.elt(pos);
            String name = dictionary.qualifiedName(tag, pos, seg.loop(), code);
            if (name == null) {
                name = def != null && def.name() != null ? def.name() : String.format("%s%02d", tag, pos);
            }
            if ("DTP".equals(tag) && pos == 3) {
                name = dateTimeName(name, element(tokens, 2));
            }
            String raw = tokens[pos];
            Object value = isIsa ? StringUtils.strip(raw) : parseValue(raw, def, name);
            seg.eltHolders().add(holder(name, pos, value, raw));
        }
        if (segDef != null) {
            for (EltDef def : segDef.elts()) {
                if (def.isRequired() && StringUtils.isBlank(element(tokens, def.index()))) {
                    addIssue(seg.loop(), "Required element %s%02d (%s) is missing", tag, def.index(), def.name());
                }
            }
        }
    }

    /**
     * DTP03 with DTP02 "DT" is a date and hour, with "TM" a time: "admission_date" becomes
     * "admission_date_and_hour", "discharge_date" becomes "discharge_time".
     */
    private static String dateTimeName(String name, String format) {
        if (StringUtils.endsWith(name, "_date")) {
            if ("DT".equals(format)) {
                return name + "_and_hour";
            } else if ("TM".equals(format)) {
                return StringUtils.removeEnd(name, "_date") + "_time";
            }
        }
        return name;
    }

    private static EltValHolder holder(String name, int index, Object value, String raw) {
        ElementDictionary eltMeta = new ElementDictionary().jsonName(name);
        eltMeta.setIndex(index);
        return new EltValHolder(eltMeta, name, value).rawValue(raw);
    }

    /**
     * A repeated element becomes a list of values; composites (and unknown elements holding the
     * component separator) become an {@link EdiElement}.
     */
    private Object parseValue(String raw, EltDef def, String name) {
        if (repetitionSeparator != null && raw.contains(repetitionSeparator)) {
            List<Object> values = new ArrayList<>();
            for (String part : StringUtils.splitByWholeSeparatorPreserveAllTokens(raw, repetitionSeparator)) {
                values.add(parseSingleValue(part, def, name));
            }
            return values;
        }
        return parseSingleValue(raw, def, name);
    }

    private Object parseSingleValue(String raw, EltDef def, String name) {
        boolean isComposite = def != null ? def.isComposite() : raw.indexOf(componentSeparator) >= 0;
        if (!isComposite || StringUtils.isBlank(raw)) {
            return typedValue(raw, def, name);
        }
        EdiElement composite = new EdiElement();
        String[] parts = StringUtils.splitPreserveAllTokens(raw, componentSeparator);
        for (int i = 0; i < parts.length; i++) {
            EltDef componentDef = def != null && i < def.components().size() ? def.components().get(i) : null;
            String componentName = componentDef != null && componentDef.name() != null
                    ? componentDef.name() : name + "_" + (i + 1);
            composite.getEltHolders().add(holder(componentName, i, typedValue(parts[i], componentDef, componentName),
                    parts[i]));
        }
        return composite;
    }

    /**
     * Codes and identifiers stay strings; R gives a BigDecimal, N0 an Integer, Nn a BigDecimal with
     * n implied decimals ({@link ValueParser}). A value that is not a number stays a string and is
     * reported.
     */
    private Object typedValue(String raw, EltDef def, String name) {
        String value = StringUtils.strip(raw);
        String type = def == null ? "" : def.type();
        if (value.isEmpty() || !type.startsWith("R") && !type.startsWith("N")) {
            return value;
        }
        List<ParsingError> errors = new ArrayList<>();
        Object typedVal = valueParser.parseValue(new FieldMeta(InputStandardType.EDI, name,
                EdiDataType.fromOpenEdiFormat(type), EdiDataType.extractScale(type)), value, errors);
        if (!errors.isEmpty()) {
            addIssue(topLoopId(), "Invalid numeric value '%s' for element %s", value, name);
        }
        return typedVal;
    }

    /**
     * Records a warning for the segment being processed (the input position when null) and logs it
     * unless issue logging is suppressed. Past maxNumberOfIssues issues in the file, throws an
     * {@link EdiParserException} carrying the issues not handed over yet.
     */
    private void addIssue(String loop, String msg, Object... args) {
        ParsingIssue issue = newIssue(loop, msg, args);
        parsingIssues.add(issue);
        if (!isSuppressIssueLogging) {
            parsingIssuesLogger.warn("{}", issue.toFormattedString());
        }
        issueCount++;
        if (maxNumberOfIssues >= 0 && issueCount > maxNumberOfIssues) {
            EdiParserException e = new EdiParserException("Too many parsing warnings in %s: more than %d",
                    fileInfo.name(), maxNumberOfIssues);
            e.issues().addAll(parsingIssues);
            throw e;
        }
    }

    /**
     * An error in the structure of the input: a warning, or in strict mode an
     * {@link InvalidEdiException} carrying the issue and the segment as invalid line.
     */
    private void addStructuralIssue(String loop, String msg, Object... args) {
        if (!isStrictMode) {
            addIssue(loop, msg, args);
            return;
        }
        ParsingIssue issue = newIssue(loop, msg, args).severity(ParsingIssueSeverity.ERROR);
        InvalidEdiException e = new InvalidEdiException("%s", issue.toFormattedString());
        e.issues().add(issue);
        if (issue.ediString() != null) {
            e.invalidLines().add(new ParsedLine(issue.ediString(), issue.lineNumber()).addError(issue.message()));
        }
        throw e;
    }

    private ParsingIssue newIssue(String loop, String msg, Object... args) {
        RawSegment raw = curRawSegment;
        return new ParsingIssue(raw == null ? segmentCount : raw.segmentNumber(),
                args.length > 0 ? String.format(msg, args) : msg)
                .lineNumber(raw == null ? lineNumber : raw.lineNumber())
                .loop(loop)
                .ediString(raw == null ? null : raw.text())
                .fileName(fileInfo.name());
    }
}
