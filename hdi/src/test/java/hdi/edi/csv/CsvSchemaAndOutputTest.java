/*
 * Checks the bundled schema file and its named schemas without any parsed input: which lists each
 * schema defines, the column layout of the single-file and key-fields schemas, the errors for an
 * unknown schema name or a missing schema file, and how CsvOutputMgr writes rows under a custom
 * JSON schema with its own separator, null value and file suffix.
 */
package hdi.edi.csv;

import hdi.edi.converter.OutputFormat;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Schema file lookup and CSV writing that need no parsed input
 */
class CsvSchemaAndOutputTest {
  @TempDir
  File dir;

  @Test
  void bundledSchemaFileHasEveryNamedSchema() {
    // With no argument, loadSchemas reads the bundled csv_conversion.yaml.
    SchemaHolder holder = SchemaHolder.loadSchemas();
    assertEquals("csv_conversion.yaml", holder.schemaFile().getName());
    // The key sets name each schema's lists: default has two, header-only has just Main, and the
    // others have just Lines.
    assertEquals(Set.of("Main", "Lines"), holder.findSchema("default", TransactionType.PAYMENT).headers().keySet());
    assertEquals(Set.of("Main"), holder.findSchema("header-only", TransactionType.PAYMENT).headers().keySet());
    for (String name : List.of("lines-with-header-repeat-first-row", "lines-with-header-repeat-each-row", "lines-only", "key-fields")) {
      assertEquals(Set.of("Lines"), holder.findSchema(name, TransactionType.PAYMENT).headers().keySet(), name);
    }
    // the column layout the product expects for one file of 837P lines
    assertEquals(CsvExpectedResults.EXPECTED_COLUMNS_FOR_PROF_SINGLE,
        holder.findSchema("lines-with-header-repeat-first-row", TransactionType.PROF).headers().get("Lines").size());
    // key-fields inherits the single-file layout and keeps only the listed columns
    List<Object> keyHeaders = holder.findSchema("key-fields", TransactionType.PAYMENT).headers().get("Lines");
    // key-fields starts with the Id, type and PCN columns and drops most of the inherited ones, so
    // fewer than 30 remain.
    assertEquals(List.of("Id", "TransactionType", "PatientControlNumber"), keyHeaders.subList(0, 3));
    assertTrue(keyHeaders.contains("LinePaidAmount") && keyHeaders.size() < 30, keyHeaders::toString);
  }

  @Test
  void unknownSchemaNameOrMissingSchemaFileFails() {
    // The schema name is unknown, so initConverter must throw before any output file is created,
    // as the assertion below checks.
    var context = new CsvConversionContext(new File(dir, "out.csv"), null, List.of(), "no-such-schema");
    var e = assertThrows(CsvConversionException.class,
        () -> context.initConverter(SchemaHolder.loadSchemas(), OutputFormat.CSV, TransactionType.PAYMENT));
    assertTrue(e.getMessage().startsWith("Didn't find CSV schema for transaction type PAYMENT and name no-such-schema"), e.getMessage());
    assertFalse(new File(dir, "out.csv").exists());
    // When given a path, loadSchemas fails if that file does not exist.
    e = assertThrows(CsvConversionException.class, () -> SchemaHolder.loadSchemas(new File(dir, "missing.yaml").getPath()));
    assertTrue(e.getMessage().contains("missing.yaml' does not exist"), e.getMessage());
  }

  @Test
  void writesQuotedRowsWithSchemaSeparatorAndNullValueToSuffixedFiles() throws Exception {
    File schemaFile = new File(dir, "schemas.json");
    // The inline schema applies to 835 only. It uses ";" as the separator and "NULL" for null
    // values, and writes its Lines list to a file with the "_lines" suffix.
    Files.writeString(schemaFile.toPath(), """
        [{"name": "semi", "transactionTypes": ["835"], "separator": ";", "nullValue": "NULL",
          "listSchemas": [{"names": ["Main"]}, {"names": ["Lines"], "strategy": "ROWS", "fileSuffix": "_lines"}]}]
        """);
    ConversionSchema schema = SchemaHolder.loadSchemas(schemaFile.getPath()).findSchema("semi", TransactionType.PAYMENT);
    // The "sub" directory does not exist yet, so the expected files show that the output manager
    // creates it.
    File outFile = new File(dir, "sub/out.csv");
    try (var outputMgr = new CsvOutputMgr(schema, outFile)) {
      outputMgr.writeRow("Main", Arrays.asList("a;b", "say \"hi\"", null, new BigDecimal("1E+2"), "x\ny", 7));
      outputMgr.writeRows("Lines", List.of(List.of("l1"), List.of("l2")));
    }
    // Values holding the separator, a quote or a newline are quoted, with inner quotes doubled;
    // null becomes NULL; BigDecimal 1E+2 is written in plain form as 100; every row ends with
    // CRLF.
    assertEquals("\"a;b\";\"say \"\"hi\"\"\";NULL;100;\"x\ny\";7\r\n", Files.readString(outFile.toPath()));
    // Plain values such as l1 and l2 are written without quotes.
    assertEquals("l1\r\nl2\r\n", Files.readString(new File(dir, "sub/out_lines.csv").toPath()));
    assertEquals(Set.of("out.csv", "out_lines.csv"), Set.of(outFile.getParentFile().list()));
  }
}
