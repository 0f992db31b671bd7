/*
 * Invocation payload for a conversion. Null fields fall back to environment variables or defaults
 * in AwsConverter.
 */
package hdi.aws;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;

@ToString
public class ConversionRequest {
    public String inBucket;
    public String inKey;
    public List<String> inKeys = new ArrayList<>();
    public String outBucket;
    public String outFormat;
    public Boolean isSplitMode;
    public Boolean warningsInOutput;
    public Integer maxWarnings;

    public ConversionRequest(String inBucket, String inKey, String outBucket) {
        this.inBucket = inBucket;
        this.inKey = inKey;
        this.outBucket = outBucket;
    }

    /**
     * Lets deserializers build an empty request and then fill its public fields.
     */
    @SuppressWarnings("unused")
    public ConversionRequest() { }
}
