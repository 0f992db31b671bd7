/*
 * Signals a bad or incomplete conversion request; message and arguments pass unchanged to the
 * parent exception.
 */
package hdi.aws;

import hdi.GeneralException;

public class AwsConverterException extends GeneralException {

    public AwsConverterException(String msg, Object... args) {
        super(msg, args);
    }

    public AwsConverterException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
