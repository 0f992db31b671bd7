/*
 * One converted file: its source, its destination and the output format.
 */
package hdi.aws;

import hdi.edi.converter.OutputFormat;

public record ConvertedFileStatus(String inBucket, String inKey, String outBucket, String outKey, OutputFormat outFormat) {
}
