package hdi.model;

import hdi.GeneralException;

/**
 * The input holds transactions that the requested conversion cannot handle.
 */
public class IllegalTransactionException extends GeneralException {

    public IllegalTransactionException(String msg, Object... args) {
        super(msg, args);
    }
}
