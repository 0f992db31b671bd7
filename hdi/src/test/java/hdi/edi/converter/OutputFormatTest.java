package hdi.edi.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OutputFormatTest {

  @Test
  void replaceFilenameExtensionKeepsTheDotsOfTheBaseName() {
    // AwsConverter hands over the key's base name: "claims/batch.2024.01.edi" gives "batch.2024.01"
    assertEquals("batch.2024.01.json", OutputFormat.JSON.replaceFilenameExtension("batch.2024.01"));
  }
}
