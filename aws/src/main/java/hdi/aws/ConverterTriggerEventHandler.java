/*
 * Turns an S3 event notification into conversions. Each record becomes a one-key request for its
 * bucket and key, with outBucket left null so OUT_BUCKET must be set. Records run in order and
 * their statuses are concatenated; an exception from any record ends the call.
 */
package hdi.aws;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.models.s3.S3EventNotification;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConverterTriggerEventHandler
		implements RequestHandler<S3Event, List<ConvertedFileStatus>> {

	private static final AwsConverter converter = new AwsConverter();

	@Override
	public List<ConvertedFileStatus> handleRequest(S3Event s3Event, Context context) {
		List<ConvertedFileStatus> convertedFileStatuses = new ArrayList<>();
		for (S3EventNotification.S3EventNotificationRecord record: s3Event.getRecords()) {
			// getUrlDecodedKey undoes the URL encoding S3 applies to keys in events, for example a
			// space sent as +.
			ConversionRequest request = new ConversionRequest(record.getS3().getBucket().getName(),
					record.getS3().getObject().getUrlDecodedKey(), null);
			convertedFileStatuses.addAll(converter.convertFiles(request));
		}
		return convertedFileStatuses;
	}
}
