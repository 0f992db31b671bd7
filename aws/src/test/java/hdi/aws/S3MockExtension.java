/*
 * Runs one S3Mock process for the whole test run and makes the AWS SDK point at it. beforeAll
 * keeps a single Server in the root context's global store. The first test class starts it and
 * later classes reuse it. start frees up a port, launches the jar, polls until the server answers,
 * and only then sets the SDK's system properties. A start that fails stops the process and deletes
 * its storage directory. listing captures standard output so tests can compare bucket contents as
 * text.
 */
package hdi.aws;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts S3Mock (the exec jar the build copies to target/lib) once for all tests, on 127.0.0.1 and a free port
 * with the buckets edi-in and edi-out, points the AWS SDK's default chains at it through their system properties
 * (the same settings as the AWS_* environment variables), and stops it after the last test.
 */
public class S3MockExtension implements BeforeAllCallback {
    static final String IN_BUCKET = "edi-in";
    static final String OUT_BUCKET = "edi-out";

    @Override
    public void beforeAll(ExtensionContext context) {
        // The key is this class and the store belongs to the root context, so start runs only once
        // even when several test classes use the extension.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
            .getOrComputeIfAbsent(S3MockExtension.class, k -> start(), Server.class);
    }

    /** What S3EdiClient.listFilesInBucket prints. */
    static String listing(String bucket) {
        // listFilesInBucket prints instead of returning, so standard output is swapped for a
        // buffer and restored in finally, even if the listing throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            new S3EdiClient().listFilesInBucket(bucket);
        } finally {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private record Server(Process process, Path root) implements AutoCloseable {
        @Override
        @SneakyThrows
        public void close() {
            // Asks the process to stop, gives it 30 seconds, then kills it by force and waits for
            // that. Only after this is the storage directory removed.
            process.destroy();
            if (!process.waitFor(30, TimeUnit.SECONDS))
                process.destroyForcibly().waitFor();
            FileUtils.deleteQuietly(root.toFile());
        }
    }

    @SneakyThrows
    private static Server start() {
        int port;
        // Binding port 0 on loopback lets the OS pick a free port. The socket is closed at once so
        // S3Mock can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The jar path comes from the s3mock.jar system property. The log is written next to the
        // jar so a failed start can be inspected.
        Path jar = Path.of(System.getProperty("s3mock.jar"));
        Path root = Files.createTempDirectory("s3mock-");
        Path log = jar.resolveSibling("s3mock.log");
        // Runs the server with the java binary of the JVM running the tests. Its standard error is
        // merged into the log file.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Xmx512m", "-jar", jar.toString(), "--server.address=127.0.0.1", "--server.port=" + port,
            "--server.ssl.enabled=false", "--http.port=0",
            "--com.adobe.testing.s3mock.store.initial-buckets=" + IN_BUCKET + "," + OUT_BUCKET,
            "--com.adobe.testing.s3mock.store.root=" + root)
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // If the JVM exits without closing the Server, the hook still stops the child process.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Server server = new Server(process, root);

        String endpoint = "http://127.0.0.1:" + port;
        HttpClient http = HttpClient.newHttpClient();
        // Polls every 250 ms and gives up after 120 seconds. The sleep is the loop's update step,
        // so the first check happens right away.
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); ; Thread.sleep(250)) {
            // Covers a process that died and one that never answered. close also deletes the
            // temporary root.
            if (!process.isAlive() || System.nanoTime() > deadline) {
                server.close();
                throw new IllegalStateException("S3Mock did not start, see " + log);
            }
            try {
                // An HTTP 200 on the root path counts as ready. An IOException means the port is
                // not listening yet, so the loop keeps polling.
                if (http.send(HttpRequest.newBuilder(URI.create(endpoint + "/")).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200)
                    break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
        }
        // The properties are set only once the server answers. The SDK reads them when a client is
        // built, so test instances and their clients, created after beforeAll, reach the mock.
        System.setProperty("aws.endpointUrl", endpoint);
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        // Keeps the SDK from querying the EC2 instance metadata service for credentials or region.
        System.setProperty("aws.disableEc2Metadata", "true");
        return server;
    }
}
