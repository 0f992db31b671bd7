/*
 * Parses EDI samples and passes the results through the CSV conversion, the same way
 * EdiFileConverter does, then reads the written CSV back by column name to check it. The two parse
 * helpers build a ClaimPaymentContainer in split mode. convertToRows writes one single-file schema
 * into an in-memory writer. convert writes real files into the temporary directory and closes the
 * output manager before anything reads them. rows and cells turn the CSV text into maps keyed by
 * header. The parsing-issue test calls EdiFileConverter's private per-chunk method through
 * reflection, so it can feed that method a container that holds only issues.
 */
package hdi.edi.csv;

import hdi.edi.converter.EdiFileConverter;
import hdi.edi.converter.OutputFormat;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.ParserBehindLicense;
import hdi.model.ClaimPaymentContainer;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Parsed samples handed to the CSV engine the way EdiFileConverter does: the parser's results
 * (behind the license check), ClaimPaymentContainer, CsvConversionContext.initConverter and
 * CsvConverter.convert. As in EdiFileConverter, CSV is parsed in split mode.
 */
class CsvConversionTest {
  /**
   * JUnit gives each test a fresh directory, so checks on dir.list() see only the files that test
   * wrote.
   */
  @TempDir
  File dir;

  private static ClaimPaymentContainer parse(String sample) throws Exception {
    return parse(new EdiParser(ParserBehindLicense.sample(sample)));
  }

  private static ClaimPaymentContainer parse(EdiParser ediParser) throws Exception {
    // The try-with-resources closes the parser only after its results have been turned into a
    // container; issues are capped at 50 per parse.
    try (var parser = ediParser.isSplitMode(true).maxNumberOfIssues(50)) {
      // Results are read in chunks of EdiFileConverter.DEFAULT_CHUNK_SIZE_SPLIT, which matches the
      // split-mode chunking the converter itself uses.
      return ClaimPaymentContainer.fromParsingResults(ParserBehindLicense.parse(parser, EdiFileConverter.DEFAULT_CHUNK_SIZE_SPLIT), false);
    }
  }

  private static List<Map<String, String>> convertToRows(ClaimPaymentContainer container) {
    // The context gets a null file and a writer, so all output stays in memory; the single-file
    // schema puts the header and every row into this one text.
    StringWriter writer = new StringWriter();
    var converter = new CsvConversionContext(null, writer, List.of(), "lines-with-header-repeat-first-row")
        .initConverter(SchemaHolder.loadSchemas(), OutputFormat.CSV, container.getClaimOrPaymentTransactionType());
    converter.convert(container.getClaimsOrPayments());
    return rows(writer.toString());
  }

  private CsvConverter initConverter(ClaimPaymentContainer container, String schemaName, OutputFormat format, File outFile) {
    // This is the reverse of convertToRows: the context gets a file and a null writer, so the
    // output manager writes to outFile and to any suffixed sibling files.
    return new CsvConversionContext(outFile, null, List.of(), schemaName)
        .initConverter(SchemaHolder.loadSchemas(), format, container.getClaimOrPaymentTransactionType());
  }

  private File convert(String sample, String schemaName, OutputFormat format, String outName) throws Exception {
    File outFile = new File(dir, outName);
    var container = parse(sample);
    CsvConverter converter = initConverter(container, schemaName, format, outFile);
    // Id generation is turned off before convert is called.
    converter.isSuppressIdGeneration(true).convert(container.getClaimsOrPayments());
    // The output manager is closed before the test reads the files, so everything written is in
    // them.
    converter.outputMgr().close();
    return outFile;
  }

  /**
   * Each row gives the sample, its expected transaction type and first PCN, then three
   * column/value pairs: a claim or payment amount, a line code and a line amount.
   */
  @ParameterizedTest
  @CsvSource({
      "837p.edi, 837P, PCN1001, ChargeAmount, 250, LineProcedureCode, 99213, LineChargeAmount, 150",
      "837i.edi, 837I, PCN2001, ChargeAmount, 1500, LineRevenueCodeCode, 0360, LineChargeAmount, 1200",
      "835.edi, 835, PCN1001, PaymentAmount, 180, LineProcedureCode, 99213, LinePaidAmount, 110"})
  void defaultSchemaWritesClaimsOrPaymentsAndLinesFiles(String sample, String tranType, String pcn, String amountCol, String amount,
                                                        String codeCol, String code, String lineAmountCol, String lineAmount) throws Exception {
    File outFile = convert(sample, "default", OutputFormat.CSV, "out.csv");
    List<Map<String, String>> mains = rows(outFile);
    List<Map<String, String>> lines = rows(new File(dir, "out_lines.csv"));
    // The default schema writes the Main list to the named file and the Lines list to the same
    // name with "_lines" added, and writes nothing else.
    assertEquals(Set.of("out.csv", "out_lines.csv"), Set.of(dir.list()));
    // Each sample holds two claims or payments with four service lines between them.
    assertEquals(2, mains.size());
    assertEquals(4, lines.size());
    Map<String, String> first = mains.get(0);
    assertEquals(tranType, first.get("TransactionType"));
    assertEquals(pcn, first.get("PatientControlNumber"));
    // Amounts are compared as numbers, so an expected "250" matches a written "250.00".
    assertAmount(amount, first.get(amountCol));
    Map<String, String> firstLine = lines.get(0);
    assertEquals(first.get("PatientControlNumber"), firstLine.get("PatientControlNumber"));
    assertEquals(code, firstLine.get(codeCol));
    assertAmount(lineAmount, firstLine.get(lineAmountCol));
    // The last line row carries the second claim's PCN, which shows that line rows follow claim
    // order.
    assertEquals(mains.get(1).get("PatientControlNumber"), lines.get(3).get("PatientControlNumber"));
  }

  @Test
  void singleFileSchemasRepeatClaimColumnsOnFirstOrEveryLine() throws Exception {
    // The repeat-first-row layout goes through the in-memory writer and the repeat-each-row layout
    // goes through a file, so both output paths get covered.
    List<Map<String, String>> repeatFirstRowLines = convertToRows(parse("837p.edi"));
    List<Map<String, String>> repeatEachRowLines = rows(Files.readString(
        convert("837p.edi", "lines-with-header-repeat-each-row", OutputFormat.CSV, "each.csv").toPath()));
    for (List<Map<String, String>> lines : List.of(repeatFirstRowLines, repeatEachRowLines)) {
      assertEquals(4, lines.size());
      assertEquals("PCN1001", lines.get(1).get("PatientControlNumber"));
      assertAmount("100", lines.get(1).get("LineChargeAmount"));
      assertAmount("250", lines.get(0).get("ChargeAmount"));
      assertEquals("1234567893", lines.get(0).get("BillingProviderIdentifier"));
    }
    // Row 1 is the second line of PCN1001. With repeat-first-row, the claim columns on that row
    // are left empty; with repeat-each-row, they are filled again.
    assertEquals("", repeatFirstRowLines.get(1).get("ChargeAmount"));
    assertAmount("250", repeatEachRowLines.get(1).get("ChargeAmount"));
  }

  /**
   * A payment's other claim related ids (REF F8) and a line's initial treatment date (DTP 454)
   * reach their columns.
   */
  @Test
  void writesPaymentOtherClaimIdsAndLineInitialTreatmentDate() throws Exception {
    // A REF*F8 segment is inserted just before the first DTM*232. The regex escapes "*" because
    // replaceFirst treats its pattern as a regex.
    String payments = Files.readString(ParserBehindLicense.sample("835.edi").toPath())
        .replaceFirst("DTM\\*232", "REF*F8*ORIGCLM77~\nDTM*232");
    // The edited text is parsed from a StringReader instead of a sample file.
    assertEquals("ORIGCLM77", convertToRows(parse(new EdiParser(new StringReader(payments)))).get(0)
        .get("OtherClaimRelatedId1Identification"));
    // A DTP*454 segment is added right after the first line's service date segment.
    String claims = Files.readString(ParserBehindLicense.sample("837p.edi").toPath())
        .replaceFirst("DTP\\*472\\*D8\\*20240110~", "DTP*472*D8*20240110~\nDTP*454*D8*20231215~");
    // The date is written in ISO form, so D8 value 20231215 comes out as "2023-12-15".
    assertEquals("2023-12-15", convertToRows(parse(new EdiParser(new StringReader(claims)))).get(0)
        .get("LineInitialTreatmentDate"));
  }

  @Test
  void excelWorkbookHoldsTheSameRowsAsCsv() throws Exception {
    // The CSV run comes first so that out.csv and out_lines.csv exist; the Excel output is then
    // checked against them sheet by sheet.
    convert("835.edi", "default", OutputFormat.CSV, "out.csv");
    File xlsx = convert("835.edi", "default", OutputFormat.EXCEL, "out.xlsx");
    try (var workbook = new XSSFWorkbook(xlsx)) {
      // The Excel output holds both lists as sheets, "Main" and "Lines", in one workbook.
      assertEquals(2, workbook.getNumberOfSheets());
      for (var listAndFile : Map.of("Main", "out.csv", "Lines", "out_lines.csv").entrySet()) {
        Sheet sheet = workbook.getSheet(listAndFile.getKey());
        List<String> csvLines = Files.readAllLines(new File(dir, listAndFile.getValue()).toPath());
        // getLastRowNum is zero-based, so a sheet with 5 rows reports 4.
        assertEquals(csvLines.size(), sheet.getLastRowNum() + 1);
        for (int r = 0; r < csvLines.size(); r++) {
          List<String> csvCells = cells(csvLines.get(r));
          Row row = sheet.getRow(r);
          for (int c = 0; c < csvCells.size(); c++) {
            Cell cell = row.getCell(c);
            String csvVal = csvCells.get(c);
            // A missing cell must match an empty CSV value.
            if (cell == null) {
              assertEquals("", csvVal);
            } else if (cell.getCellType() == CellType.NUMERIC) {
              // Numeric cells go through BigDecimal, so a cell value of 110.0 still matches a CSV
              // "110.00".
              assertAmount(csvVal, BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString());
            } else {
              assertEquals(csvVal, cell.getStringCellValue());
            }
          }
        }
      }
    }
  }

  /**
   * EdiFileConverter writes each chunk's parsing issues as one-cell rows when asked, also for a
   * last chunk that holds only issues.
   */
  @Test
  void writesParsingIssueRowsWhenRequested() throws Exception {
    // The malformed sample must yield parsing issues for the test to mean anything.
    var container = parse("malformed.edi");
    assertTrue(container.containsParsingIssues());
    List<String> issues = container.parsingIssues().stream().map(i -> i.toFormattedStringForCsv()).toList();
    File outFile = new File(dir, "out.csv");
    var context = new CsvConversionContext(outFile, null, List.of(), "lines-with-header-repeat-first-row");
    // initConverter stores the converter in the context, and convertChunkToCsv later reads it from
    // there.
    context.initConverter(SchemaHolder.loadSchemas(), OutputFormat.CSV, container.getClaimOrPaymentTransactionType());
    var converter = new EdiFileConverter(OutputFormat.CSV).isSerializeParsingIssues(true);
    // convertChunkToCsv is private, so the test reaches it through reflection.
    Method convertChunk = EdiFileConverter.class.getDeclaredMethod("convertChunkToCsv", ClaimPaymentContainer.class, CsvConversionContext.class);
    convertChunk.setAccessible(true);
    var issuesOnly = new ClaimPaymentContainer();
    // The parsingIssues field is set directly to a copy of the issues, which makes a container
    // with no claims or payments, like a last chunk that holds only issues.
    FieldUtils.writeField(issuesOnly, "parsingIssues", new ArrayList<>(container.parsingIssues()), true);
    convertChunk.invoke(converter, container, context);
    // Two chunk calls, so every issue is expected twice: once from the full chunk and once from
    // the issues-only chunk.
    convertChunk.invoke(converter, issuesOnly, context);
    context.converter().outputMgr().close();

    List<String> csvLines = Files.readAllLines(outFile.toPath());
    // Issue rows are the only one-cell rows, which is how they are told apart from data rows.
    List<String> issueCells = csvLines.stream().map(l -> cells(l)).filter(c -> c.size() == 1).map(c -> c.get(0)).toList();
    List<String> expected = new ArrayList<>(issues);
    expected.addAll(issues);
    assertEquals(expected, issueCells);
    // The test expects the chunk conversion to leave the issues-only container's parsing issues
    // null.
    assertNull(issuesOnly.parsingIssues());
  }

  private static void assertAmount(String expected, String actual) {
    // compareTo ignores scale, so "250" and "250.00" compare as 0. The message lambda is built
    // only when the assertion fails.
    assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual)), () -> actual + " != " + expected);
  }

  private static List<Map<String, String>> rows(File file) throws Exception {
    return rows(Files.readString(file.toPath()));
  }

  /**
   * Rows of a CSV text by header name (no line breaks inside values)
   */
  private static List<Map<String, String>> rows(String csv) {
    // The first line is taken as the header, so an empty text fails on get(0). Each later line
    // must have exactly as many cells as the header, and the failure message shows that line.
    List<String> lines = csv.lines().toList();
    List<String> header = cells(lines.get(0));
    List<Map<String, String>> rows = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      List<String> cells = cells(line);
      assertEquals(header.size(), cells.size(), line);
      Map<String, String> row = new HashMap<>();
      for (int i = 0; i < header.size(); i++) {
        row.put(header.get(i), cells.get(i));
      }
      rows.add(row);
    }
    return rows;
  }

  /**
   * Splits one CSV line on commas outside quotes. A quote switches quoting on or off, and a
   * doubled quote inside quotes adds one quote. For example, "say ""hi""",7 gives [say "hi", 7].
   */
  private static List<String> cells(String line) {
    List<String> cells = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean isQuoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // The doubled-quote case is checked before the toggle case; without that order, the pair
      // would switch quoting off and then on again and drop the quote.
      if (isQuoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        cell.append(c);
        i++;
      } else if (c == '"') {
        isQuoted = !isQuoted;
      } else if (c == ',' && !isQuoted) {
        cells.add(cell.toString());
        cell.setLength(0);
      } else {
        cell.append(c);
      }
    }
    // The text after the last comma is still added as a cell, so "a," gives two cells, "a" and "".
    cells.add(cell.toString());
    return cells;
  }
}
