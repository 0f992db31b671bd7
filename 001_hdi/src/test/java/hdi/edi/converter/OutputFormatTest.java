package hdi.edi.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class OutputFormatTest {

  @Test
  void fromStringIgnoresCaseAndGivesNullForUnknownNames() {
    assertEquals(OutputFormat.CSV, OutputFormat.fromString("csv"));
    assertEquals(OutputFormat.EXCEL, OutputFormat.fromString(" Excel "));
    assertNull(OutputFormat.fromString("xml"));
    assertNull(OutputFormat.fromString(null));
  }

  @Test
  void replaceFilenameExtensionUsesTheFormatsExtension() {
    assertEquals("claims.json", OutputFormat.JSON.replaceFilenameExtension("claims.edi"));
    assertEquals("claims.xlsx", OutputFormat.EXCEL.replaceFilenameExtension("claims"));
    assertEquals("claims.jsonl", OutputFormat.JSONL.replaceFilenameExtension("claims.txt"));
  }
}
