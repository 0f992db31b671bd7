/*
 * Runs the command line through CliMain.main with argument arrays, then checks the exit code it
 * leaves in CliMain.lastExitCode and the text captured from standard output and error. Before each
 * test the suppress flag is set and both streams are redirected into in-memory buffers. After each
 * test the original streams are put back. The refused cases also check that no output file was
 * created.
 */
package hdi.edi.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program through its real start, CliMain.main. No license ships, so every conversion
 * ends in the refusal.
 */
class CliMainTest {
  /**
   * Kept so that restoreOutput can put the JVM-wide streams back; without this, later tests would
   * print into this test's buffers.
   */
  private final PrintStream origOut = System.out;
  private final PrintStream origErr = System.err;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @TempDir
  Path tempDir;

  @BeforeEach
  void captureOutput() {
    CliMain.isSuppressExitForTesting = true;
    // Autoflush and UTF-8 mean the buffers already hold everything printed by the time the
    // assertions decode them with the same charset.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
  }

  @AfterEach
  void restoreOutput() {
    System.setOut(origOut);
    System.setErr(origErr);
  }

  private int run(String... args) {
    CliMain.main(args);
    return CliMain.lastExitCode;
  }

  @Test
  void helpPrintsUsageWithOutputFormats() {
    assertEquals(0, run("--help"));
    // Runs of whitespace collapse to single spaces, so the check does not depend on how the usage
    // text is wrapped.
    String usage = out.toString(StandardCharsets.UTF_8).replaceAll("\\s+", " ");
    assertTrue(usage.contains("Usage: ediconvert"), usage);
    assertTrue(usage.contains("JSON, JSONL, CSV, EXCEL"), usage);
  }

  @Test
  void versionPrintsVersionAndLicenseStatus() {
    assertEquals(0, run("--version"));
    String version = out.toString(StandardCharsets.UTF_8);
    assertTrue(version.startsWith("ediconvert "), version);
    assertTrue(version.contains("License file not found!"), version);
  }

  @Test
  void conversionIsRefusedWithoutLicense() {
    File outFile = tempDir.resolve("837p.json").toFile();
    // Exit code 1 marks the refusal. The input path is relative to the working directory, so the
    // test has to run from the module root.
    assertEquals(1, run("src/test/resources/edi/837p.edi", "-o", outFile.getPath()));
    String msg = err.toString(StandardCharsets.UTF_8);
    assertTrue(msg.contains("License not found"), msg);
    assertTrue(msg.contains("https://vendor.example/products/license-request"), msg);
    assertFalse(outFile.exists());
  }

  @Test
  void licenseWithBadSignatureIsRefusedAsInvalid() throws IOException {
    // user.home is pointed at the temp directory, where the license file is written, and the
    // finally block restores it so other tests see the real home.
    String origHome = System.getProperty("user.home");
    Files.writeString(tempDir.resolve("ediconvert.license"),
        "licensee=Example Inc.\nexpiration=2099-12-31\nsignature=AAAA\n");
    System.setProperty("user.home", tempDir.toString());
    try {
      assertEquals(1, run("src/test/resources/edi/837p.edi", "-o", tempDir.resolve("out.json").toString()));
    } finally {
      System.setProperty("user.home", origHome);
    }
    String msg = err.toString(StandardCharsets.UTF_8);
    // The license file here is found and read, so the message is about its signature rather than
    // the missing-license text of the test above.
    assertTrue(msg.contains("is invalid: the signature does not match"), msg);
    assertFalse(tempDir.resolve("out.json").toFile().exists());
  }
}
