package hdi.aws;

import software.amazon.awssdk.transfer.s3.S3TransferManager;

/**
 * Holds the S3 transfer manager shared by all calls; it is never closed. Region, credentials and
 * endpoint come from the SDK's default chains (AWS_REGION, AWS_ACCESS_KEY_ID/AWS_SECRET_ACCESS_KEY,
 * AWS_ENDPOINT_URL, profiles, the Lambda role, ...); nothing is set here.
 */
public class S3ClientFactory {
    static final S3TransferManager transferManager = S3TransferManager.create();
}
