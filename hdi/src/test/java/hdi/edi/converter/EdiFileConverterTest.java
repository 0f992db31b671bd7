/*
 * Checks EdiFileConverter's public calls on the bundled samples with a JSON or JSONL converter.
 * One test checks the messages of argument and input errors raised before any parsing. The others
 * let a parse start and expect the LicenseException it throws. They then read what was already
 * written: the file name of a file found through a wildcard, an error object inside a closed JSON
 * array, or a one-line JSONL file created in a directory.
 */
package hdi.edi.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.cli.CliException;
import hdi.edi.parser.ParserBehindLicense;
import hdi.license.LicenseException;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * EdiFileConverter's public calls. Without a license every parse is refused, so what they show
 * is the argument and input handling before the check, and the refusal written as an error
 * object in a closed array.
 */
class EdiFileConverterTest {
  private final ObjectMapper mapper = new ObjectMapper();
  private final EdiFileConverter converter = new EdiFileConverter(OutputFormat.JSON);

  @Test
  void argumentAndInputErrors(@TempDir Path dir) {
    File sample = ParserBehindLicense.sample("837p.edi");
    // A null output file and a null writer together are refused with IllegalArgumentException,
    // while the input errors below are CliException.
    var e1 = assertThrows(IllegalArgumentException.class, () -> converter.convertFiles(sample, null, false, null, null));
    assertEquals("You must provide output file or writer", e1.getMessage());

    var missing = dir.resolve("missing.edi").toFile();
    var e2 = assertThrows(CliException.class, () -> converter.convertFileToString(missing));
    assertEquals("File or directory " + missing.getAbsolutePath() + " does not exist", e2.getMessage());

    // Patterns are only accepted together with a directory, so a single file plus "*.edi" is
    // refused.
    var e3 = assertThrows(CliException.class, () -> converter.convertFiles(sample, "*.edi", false, new NamedWriter(new StringWriter())));
    assertTrue(e3.getMessage().startsWith("You must provide directory when specifying patterns."), e3.getMessage());

    var e4 = assertThrows(CliException.class, () -> converter.convertFiles(dir.toFile(), "*.x12", false, new NamedWriter(new StringWriter())));
    // An empty temp directory scanned for "*.x12" finds nothing. The whole message is matched
    // exactly, so any change to its wording breaks this assertion.
    assertEquals("Did not file any files matching '*.x12' in '" + dir.toFile().getAbsolutePath() + "'", e4.getMessage());
  }

  @Test
  void wildcardInputScansSubdirectoriesOnlyWhenRecursive(@TempDir Path dir) throws Exception {
    Path sub = Files.createDirectories(dir.resolve("sub"));
    Files.copy(ParserBehindLicense.sample("835.edi").toPath(), sub.resolve("remit.edi"));
    // A path whose last part is a pattern acts as a directory plus pattern; the upper-case "*.EDI"
    // still has to find "remit.edi", so the match ignores case.
    File wildcard = dir.resolve("*.EDI").toFile();

    // Not recursive, and the only file sits in sub, so nothing is found.
    var e = assertThrows(CliException.class, () -> converter.convertFiles(wildcard, null, false, new NamedWriter(new StringWriter())));
    assertTrue(e.getMessage().startsWith("Did not file any files matching '*.EDI'"), e.getMessage());

    // Found recursively, and then refused by the license check inside the parse call
    StringWriter out = new StringWriter();
    assertThrows(LicenseException.class, () -> converter.convertFiles(wildcard, null, true, new NamedWriter(out)));
    // The error object carries the file name, which proves the recursive scan found the file
    // before the license check refused the parse.
    assertEquals("remit.edi", mapper.readTree(out.toString()).get(0).get("fileName").asText());
  }

  @Test
  void parseExceptionBecomesErrorObjectInClosedArray() throws Exception {
    StringWriter out = new StringWriter();
    // convertFile rethrows the failure but first writes it as an error object and closes the
    // array, so out parses as a complete array of one.
    var e = assertThrows(LicenseException.class, () -> converter.convertFile(ParserBehindLicense.sample("837p.edi"), new NamedWriter(out)));

    JsonNode json = mapper.readTree(out.toString());
    assertEquals(1, json.size());
    JsonNode error = json.get(0);
    assertEquals("ERROR", error.get("objectType").asText());
    assertEquals(e.getMessage(), error.get("message").asText());
    assertEquals("LicenseException", error.get("errorType").asText());
    assertEquals("837p.edi", error.get("fileName").asText());
  }

  @Test
  void oneFilePerInputInExistingDirectory(@TempDir Path dir) throws Exception {
    var jsonl = new EdiFileConverter(OutputFormat.JSONL);
    // Given a directory, the output is named after the input with the format's extension: 834.edi
    // becomes 834.jsonl.
    assertThrows(LicenseException.class, () -> jsonl.convertFile(ParserBehindLicense.sample("834.edi"), dir.toFile()));

    String text = Files.readString(dir.resolve("834.jsonl"));
    assertTrue(text.startsWith("{\"objectType\":\"ERROR\""), text);
    // JSONL puts one object per line, so the single error object is exactly one line.
    assertEquals(1, text.lines().count());
  }
}
