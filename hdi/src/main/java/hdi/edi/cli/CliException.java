package hdi.edi.cli;

import hdi.GeneralException;

/**
 * An error in the command line arguments or inputs, shown to the user as its message.
 */
public class CliException extends GeneralException {

    public CliException(String msg, Object... args) {
        super(msg, args);
    }
}
