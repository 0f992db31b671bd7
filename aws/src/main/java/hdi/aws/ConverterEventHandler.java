/*
 * Lambda entry point that takes a ConversionRequest from the invocation payload and returns
 * per-file statuses from a converter shared across warm invocations.
 */
package hdi.aws;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConverterEventHandler implements RequestHandler<ConversionRequest, List<ConvertedFileStatus>> {
    private static final AwsConverter converter = new AwsConverter();

    @Override
    public List<ConvertedFileStatus> handleRequest(ConversionRequest request, Context context) {
        return converter.convertFiles(request);
    }
}
