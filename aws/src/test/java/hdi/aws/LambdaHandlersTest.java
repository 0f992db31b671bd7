package hdi.aws;

import static hdi.aws.S3MockExtension.IN_BUCKET;
import static hdi.aws.S3MockExtension.OUT_BUCKET;
import static hdi.aws.S3MockExtension.listing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hdi.license.LicenseException;

import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.LambdaHost;

/**
 * The handlers as the Lambda host calls them (through the stand-in): without a license they are refused before any
 * S3 access. The events name claims/837p.edi, which is not in the bucket, so a read before the check would fail with
 * NoSuchKeyException instead; the unchanged buckets show that nothing was written. The surefire configuration
 * removes the license variables from the test JVM's environment.
 */
@ExtendWith(S3MockExtension.class)
class LambdaHandlersTest {

    @ParameterizedTest
    @CsvSource({"hdi.aws.ConverterEventHandler, conversion-request.json",
        "hdi.aws.ConverterTriggerEventHandler, s3-event.json"})
    void refusedWithoutLicenseBeforeAnyS3Access(String handler, String event) {
        String buckets = listing(IN_BUCKET) + listing(OUT_BUCKET);
        assertFalse(buckets.contains("claims/837p.edi"));

        LicenseException e = assertThrows(LicenseException.class,
            () -> LambdaHost.invoke(handler, getClass().getResourceAsStream("/lambda/" + event)));

        // the Lambda check reads the two environment variables only, and its refusal names no license file
        assertEquals("License not found. Set the environment variable EDI_CONVERT_LICENSE to the license text or "
            + "EDI_CONVERT_LICENSE_FILE to the license file path. Request your license at "
            + "https://vendor.example/products/license-request", e.getMessage());
        assertEquals(buckets, listing(IN_BUCKET) + listing(OUT_BUCKET));
    }
}
