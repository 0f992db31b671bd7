/*
 * Converts EDI objects from one S3 bucket into JSON, JSONL or CSV objects in another bucket.
 * convertFiles checks the license and merges request fields with environment variables. It then
 * builds one EdiFileConverter and, for each key, downloads the object to a temp directory,
 * converts it, uploads the result under the input key's folder and records a status. Both Lambda
 * handlers call this one entry point.
 */
package hdi.aws;

import hdi.edi.converter.EdiFileConverter;
import hdi.edi.converter.OutputFormat;
import hdi.edi.csv.ConversionSchema;
import hdi.license.LicenseChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

@Slf4j
public class AwsConverter {

    /**
     * Environment variable names read by convertFiles when the matching request field is null or,
     * for warnings, before a request override.
     */
    public static final String OUTPUT_FORMAT_ENV_VAR = "OUT_FORMAT";
    public static final String OUTPUT_BUCKET_ENV_VAR = "OUT_BUCKET";
    public static final String INPUT_BUCKET_ENV_VAR = "IN_BUCKET";
    public static final String WARNINGS_IN_RESPONSE_ENV_VAR = "OUTPUT_WARNINGS";

    /**
     * Static, so every AwsConverter instance and every warm invocation reuses the same S3 helper
     * and license checker.
     */
    static final S3EdiClient s3Client = new S3EdiClient();
    static final LicenseChecker licenseChecker = new LicenseChecker();

    /**
     * The license is checked on every call, before any input is validated. The annotation lets the
     * IOException from temp directory creation escape unchecked.
     */
    @SneakyThrows
    public List<ConvertedFileStatus> convertFiles(ConversionRequest conversionRequest) {
        log.info("Processing conversion request: {}", conversionRequest);
        licenseChecker.checkLicenseFromEnvVars();

        // A null flag means split mode is on.
        Boolean isSplitMode = conversionRequest.isSplitMode;
        if (isSplitMode == null)
            isSplitMode = true;

        if (StringUtils.isBlank(conversionRequest.inKey) && (conversionRequest.inKeys == null || conversionRequest.inKeys.isEmpty()))
            throw new AwsConverterException("You must provide inKey or inKeys array");

        // When inKeys is non-empty, the request's own list is used and inKey is appended to it.
        List<String> inKeyList = conversionRequest.inKeys;
        if (inKeyList == null || inKeyList.isEmpty())
            inKeyList = new ArrayList<>();

        if (StringUtils.isNotBlank(conversionRequest.inKey)) {
            inKeyList.add(conversionRequest.inKey);
        }

        // The LinkedHashSet drops repeats but keeps first-seen order: inKeys [a, b] plus inKey a
        // converts a, then b, once each.
        Set<String> inKeys = new LinkedHashSet<>(inKeyList);

        // Each bucket comes from the request or, if that field is null, from the environment; a
        // blank result fails before any download.
        String inBucketName = getRequiredValOrEnv("inBucket", conversionRequest.inBucket, INPUT_BUCKET_ENV_VAR);
        String outBucketName = getRequiredValOrEnv("outBucket", conversionRequest.outBucket, OUTPUT_BUCKET_ENV_VAR);

        OutputFormat outFormat = OutputFormat.JSON;
        // Only a null field falls back to OUT_FORMAT, so an empty string skips the variable and
        // JSON stays. An unknown name makes fromString return null and fails the request.
        String outFormatStr = getValOrEnv(conversionRequest.outFormat, OUTPUT_FORMAT_ENV_VAR);
        if (StringUtils.isNotBlank(outFormatStr)) {
            outFormat = OutputFormat.fromString(outFormatStr);
            if (outFormat == null)
                throw new AwsConverterException("Invalid output format: %s. Must be one of 'JSON', 'JSONL', 'CSV'", outFormatStr);
        }

        StopWatch sw = StopWatch.createStarted();
        File tempDir = Files.createTempDirectory("edi-in-").toFile();
        File outTempDir = Files.createTempDirectory("edi-out-").toFile();

        // One converter, configured once, serves every key in this request.
        EdiFileConverter converter = new EdiFileConverter(outFormat)
                .isSplitMode(isSplitMode)
                .csvConversionSchemaName(ConversionSchema.SINGLE_FILE_SCHEMA_NAME)
                ;

        // Precedence: default false, then OUTPUT_WARNINGS (parseBoolean gives true only for "true"
        // in any case), then a non-null warningsInOutput.
        boolean isWarningsInResponse = false;
        String warningInResponseEnv = System.getenv(WARNINGS_IN_RESPONSE_ENV_VAR);
        if (StringUtils.isNotBlank(warningInResponseEnv))
            isWarningsInResponse = Boolean.parseBoolean(warningInResponseEnv);
        if (conversionRequest.warningsInOutput != null)
            isWarningsInResponse = conversionRequest.warningsInOutput;

        converter.isSerializeParsingIssues(isWarningsInResponse);
        // When maxWarnings is null, the converter keeps its own limit.
        if (conversionRequest.maxWarnings != null)
            converter.maxNumberOfIssues(conversionRequest.maxWarnings);

        List<ConvertedFileStatus> convertedFileStatuses = new ArrayList<>();
        // The temp directories go with their contents however the conversion ends, so a failed key
        // leaves nothing behind in a warm container.
        try {
            for (String inKey: inKeys) {
                log.info("Converting {}/{} to {}; Output format: {} Split mode: {} Include warnings: {}", inBucketName, inKey,
                        outBucketName, outFormat, isSplitMode, isWarningsInResponse);
                // For key orders/po.edi, prefix is orders/, inFileName is po.edi and the base name
                // is po; the output key is orders/ plus the name the format builds from po.
                String prefix = FilenameUtils.getPath(inKey);
                String inFileName = FilenameUtils.getName(inKey);

                // Only the file name is kept locally, so keys with the same name in different
                // folders reuse one temp path, one after another.
                File ediFile = new File(tempDir, inFileName);
                s3Client.downloadFile(inBucketName, inKey, ediFile.getAbsolutePath());

                String outFileName = outFormat.replaceFilenameExtension(FilenameUtils.getBaseName(inKey));

                File outFile = new File(outTempDir, outFileName);
                converter.convertFiles(ediFile, null, false, outFile, null);
                String outFileKey = prefix + outFileName;

                s3Client.uploadFile(outFile, outBucketName, outFileKey,null);
                convertedFileStatuses.add(
                        new ConvertedFileStatus(inBucketName, inKey, outBucketName, outFile.getName(), outFormat));

                // Each pair is removed once uploaded, so the temp directories hold at most one
                // input and one output.
                FileUtils.deleteQuietly(ediFile);
                FileUtils.deleteQuietly(outFile);
            }

            log.info("Converted {} files in {}", inKeys.size(), sw);
        } finally {
            FileUtils.deleteQuietly(tempDir);
            FileUtils.deleteQuietly(outTempDir);
        }

        return convertedFileStatuses;
    }

    /**
     * Only null falls back to the environment; empty or blank values are returned as given.
     */
    private String getValOrEnv(String val, String envVar) {
        if (val == null)
            return System.getenv(envVar);
        return val;
    }

    /**
     * name appears only in the error message.
     */
    private String getRequiredValOrEnv(String name, String valParam, String envVar) {
        String val = getValOrEnv(valParam, envVar);

        if (StringUtils.isBlank(val))
            throw new AwsConverterException("You must provide " + name + " or set " + envVar + " environment variable");
        return val;
    }

    /**
     * Reads Implementation-Version from the manifest of this class's package, or "unknown" if it
     * is absent or blank.
     */
    private String getVersion() {

        String version = this.getClass().getPackage().getImplementationVersion();
        if (StringUtils.isBlank(version))
            version = "unknown";

        return version;
    }
}
