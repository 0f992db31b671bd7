/*
 * Wraps S3 reads and writes. The listing, string-read, streaming-download and putFile methods each
 * build a fresh S3Client with default credentials and close it on return. downloadFile and both
 * uploadFile methods go through the transfer manager held by S3ClientFactory and block until the
 * transfer completes. The class has no fields, so no state survives between calls.
 */
package hdi.aws;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.transfer.s3.model.CompletedFileDownload;
import software.amazon.awssdk.transfer.s3.model.CompletedFileUpload;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;

@Slf4j
public class S3EdiClient {

    /**
     * Pages through every object in the bucket, printing key, size and modification time to
     * stdout. Each page's continuation token is fed into the next request.
     */
    public void listFilesInBucket(String bucketName) {
        String continuationToken = null;
        try (S3Client s3Client = createS3Client()) {
            do {
                // Build the request with the continuation token, if available
                ListObjectsV2Request.Builder requestBuilder = ListObjectsV2Request.builder()
                        .bucket(bucketName);

                if (continuationToken != null)
                    requestBuilder.continuationToken(continuationToken);

                ListObjectsV2Request request = requestBuilder.build();
                ListObjectsV2Response response = s3Client.listObjectsV2(request);

                // Process each object
                for (S3Object s3Object : response.contents()) {
                    System.out.println("File: " + s3Object.key());
                    System.out.println("Size: " + s3Object.size() + " bytes");
                    System.out.println("Last Modified: " + s3Object.lastModified());
                    System.out.println("------------------------------------------------");
                }

                // Get the continuation token for the next page
                continuationToken = response.nextContinuationToken();
            } while (continuationToken != null);
        }

        System.out.println("Iteration complete.");
    }

    /**
     * Loads the whole object into memory and decodes it as UTF-8, so memory use grows with object
     * size.
     */
    @SneakyThrows
    public String readFileAsString(String bucketName, String key) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();

        // The object is read before the client is closed
        try (S3Client s3Client = createS3Client();
             ResponseInputStream<GetObjectResponse> objectData = s3Client.getObject(getObjectRequest)) {

            return IOUtils.toString(objectData, StandardCharsets.UTF_8);
        }
    }

    /**
     * Streams the object to a local file in 8 KB chunks, overwriting any file already at the path.
     * Resources close in reverse order: the file, then the response stream, then the client.
     */
    @SneakyThrows
    public void downloadFileWithS3Client(String bucketName, String objectKey, String localFilePath) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(objectKey)
                .build();

        try (S3Client s3Client = createS3Client();
             ResponseInputStream<GetObjectResponse> objectData = s3Client.getObject(getObjectRequest);
             FileOutputStream fileOutputStream = new FileOutputStream(localFilePath)) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = objectData.read(buffer)) != -1)
                fileOutputStream.write(buffer, 0, bytesRead);

            log.info("Downloaded {} to {}", objectKey, localFilePath);
        }
    }

    /**
     * Downloads through the transfer manager. join blocks until the transfer is done and rethrows
     * a failure wrapped in CompletionException. Returns the object's Content-Length, for example
     * 2048 for a 2 KB object.
     */
    public Long downloadFile(String bucketName, String key, String localFilePath) {

        DownloadFileRequest downloadFileRequest =
                DownloadFileRequest.builder()
                        .getObjectRequest(b -> b.bucket(bucketName).key(key))
                        .destination(Paths.get(localFilePath))
                        .build();

        log.info("Downloading {}/{} to {}", bucketName, key, localFilePath);
        FileDownload fileDownload = S3ClientFactory.transferManager.downloadFile(downloadFileRequest);
        CompletedFileDownload downloadResult = fileDownload.completionFuture().join();
        return downloadResult.response().contentLength();
    }

    /**
     * The bare file name becomes the key, so the object lands at the bucket root whatever folder
     * the file came from.
     */
    public void putFile(File f, String bucketName) {
        try (S3Client s3Client = createS3Client()) {
            s3Client.putObject(b -> b
                            .bucket(bucketName)
                            .key(f.getName())
                            .build(),
                    f.toPath());
        }
    }

    /**
     * The key defaults to the file's name.
     */
    public String uploadFile(File file, String bucketName, Map<String, String> metadata) {
        return uploadFile(file, bucketName, file.getName(), metadata);
    }

    public String uploadFile(File file, String bucketName, String outKey, Map<String, String> metadata) {
        UploadFileRequest uploadFileRequest = UploadFileRequest.builder()
                .putObjectRequest(b -> {
                    b.bucket(bucketName).key(outKey);
                    // Metadata is attached only when the map is non-null and non-empty.
                    if (metadata != null && !metadata.isEmpty())
                        b.metadata(metadata);
                })
                .source(file.toPath())
                .build();

        log.info("Uploading {} to {}", file.getName(), bucketName + "/" + outKey);
        FileUpload fileUpload = S3ClientFactory.transferManager.uploadFile(uploadFileRequest);
        // join blocks until the upload finishes and rethrows any failure wrapped in
        // CompletionException. The method returns the ETag that S3 reports for the stored object.
        CompletedFileUpload uploadResult = fileUpload.completionFuture().join();
        return uploadResult.response().eTag();
    }

    /**
     * No region is set, so the SDK's default region lookup applies. Credentials come from the
     * default chain: environment, system properties, profile files, then container or instance
     * roles.
     */
    private static S3Client createS3Client() {
        return S3Client.builder()
                .credentialsProvider(DefaultCredentialsProvider.create())
                .build();
    }
}
