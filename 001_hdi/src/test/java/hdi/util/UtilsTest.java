package hdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.GeneralException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

  @Test
  void exceptionMessageIsFormattedOnlyWithArgs() {
    assertEquals("File a.edi: 2 errors", new GeneralException("File %s: %s errors", "a.edi", 2).getMessage());
    assertEquals("100% done", new GeneralException("100% done").getMessage());
    Exception cause = new IllegalStateException("x");
    GeneralException withCause = new GeneralException("Cannot read %s", cause, "a.edi");
    assertEquals("Cannot read a.edi", withCause.getMessage());
    assertEquals(cause, withCause.getCause());
  }

  @Test
  void fileScannerMatchesPatternsAndRecursesOnlyWhenAsked(@TempDir Path dir) throws IOException {
    Files.createDirectories(dir.resolve("sub"));
    for (String name : List.of("a837.EDI", "b835.txt", "notes.md", "sub/c837.edi")) {
      Files.writeString(dir.resolve(name), "x");
    }
    assertEquals(List.of("a837.EDI", "b835.txt"),
        names(FileScanner.scanFiles(dir.toString(), "*.edi, *835*", false)));
    assertEquals(List.of("a837.EDI", "c837.edi"),
        names(FileScanner.scanFiles(dir.toString(), "*837*", true)));
    assertTrue(FileScanner.scanFiles(dir.toString(), "*.xml", true).isEmpty());
  }

  private static List<String> names(List<File> files) {
    return files.stream().map(File::getName).toList();
  }

  @Test
  void globsIgnoreCase() {
    assertTrue(GlobUtils.matchesOneOfPatterns("BillingProviderGender", List.of("*provider*gender*")));
    assertTrue(GlobUtils.matchesOneOfPatterns("claim1.EDI", Set.of("claim?.edi")));
    assertFalse(GlobUtils.matchesOneOfPatterns("claim12.edi", List.of("claim?.edi")));
    assertFalse(GlobUtils.matchesOneOfPatterns(null, List.of("*")));
  }

  @Test
  void dateUtilsSkipNulls() {
    LocalDate jan = LocalDate.of(2024, 1, 10);
    LocalDate feb = LocalDate.of(2024, 2, 1);
    assertEquals(jan, DateUtils.earliest(feb, jan));
    assertEquals(feb, DateUtils.latest(null, feb));
    assertNull(DateUtils.earliest(null, null));
    assertEquals(44, DateUtils.age(LocalDate.of(1980, 1, 15), feb));
    assertNull(DateUtils.age(null, feb));
  }
}
