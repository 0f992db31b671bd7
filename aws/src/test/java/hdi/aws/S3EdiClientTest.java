/*
 * Tests S3EdiClient against the S3Mock server that the extension starts. A 300,000-byte random
 * file goes up through the transfer manager and comes back unchanged. A small text file goes
 * through the plain client calls, and a missing key must fail on both read paths. Each test gets a
 * new temporary directory and a new client, but all tests share one server and its buckets, so
 * keys written here stay visible to later tests.
 */
package hdi.aws;

import static hdi.aws.S3MockExtension.IN_BUCKET;
import static hdi.aws.S3MockExtension.OUT_BUCKET;
import static hdi.aws.S3MockExtension.listing;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

@ExtendWith(S3MockExtension.class)
class S3EdiClientTest {
    /**
     * Created with the instance, after the extension's beforeAll has pointed the SDK at S3Mock.
     */
    private final S3EdiClient s3 = new S3EdiClient();
    @TempDir
    Path dir;

    @Test
    void transferManagerUploadsAndDownloadsTheSameBytes() throws Exception {
        // The fixed seed 7 makes the random content the same on every run.
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        File file = Files.write(dir.resolve("tm.edi"), bytes).toFile();

        s3.uploadFile(file, IN_BUCKET, "x/y/tm.edi", Map.of("source", "test"));
        // The loop below expects this call, which is given no key, to store the object under the
        // file's own name, "tm.edi", with no metadata.
        s3.uploadFile(file, IN_BUCKET, null);

        for (String key : new String[] {"x/y/tm.edi", "tm.edi"}) {
            Path copy = dir.resolve("copy");
            // downloadFile is expected to return the number of bytes written to the target path.
            assertEquals(bytes.length, s3.downloadFile(IN_BUCKET, key, copy.toString()));
            assertArrayEquals(bytes, Files.readAllBytes(copy));
        }
        // S3Client.create() reads the same system properties the extension set, so it reaches the
        // mock server.
        try (S3Client client = S3Client.create()) {
            assertEquals(Map.of("source", "test"), client.headObject(b -> b.bucket(IN_BUCKET).key("x/y/tm.edi")).metadata());
            assertEquals(Map.of(), client.headObject(b -> b.bucket(IN_BUCKET).key("tm.edi")).metadata());
        }
    }

    @Test
    void plainClientPutsListsReadsAndDownloads() throws Exception {
        // The "é" is outside ASCII, so the round trip only matches if each path writes and reads
        // UTF-8.
        String text = "ISA*00*          *00*          *ZZ*SENDER~\nGS*HC*é~\n";
        File file = Files.writeString(dir.resolve("plain.edi"), text).toFile();

        s3.putFile(file, OUT_BUCKET);

        // The listing line proves that putFile, given no key, used the file name and uploaded
        // every byte.
        assertTrue(listing(OUT_BUCKET).contains("File: plain.edi\nSize: " + file.length() + " bytes"));
        assertEquals(text, s3.readFileAsString(OUT_BUCKET, "plain.edi"));
        Path copy = dir.resolve("copy");
        s3.downloadFileWithS3Client(OUT_BUCKET, "plain.edi", copy.toString());
        assertEquals(text, Files.readString(copy));
    }

    @Test
    void missingKeyFails() {
        Path target = dir.resolve("missing");
        // The transfer manager reports the missing key wrapped in a CompletionException, while
        // readFileAsString throws NoSuchKeyException directly.
        CompletionException e = assertThrows(CompletionException.class,
            () -> s3.downloadFile(IN_BUCKET, "no/such.edi", target.toString()));
        assertInstanceOf(NoSuchKeyException.class, e.getCause());
        // A failed download must leave no partial file at the target path.
        assertFalse(Files.exists(target));
        assertThrows(NoSuchKeyException.class, () -> s3.readFileAsString(IN_BUCKET, "no/such.edi"));
    }
}
