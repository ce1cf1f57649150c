package com.garlavo.android.account.common.exception;

/**
 * Thrown by the account service when a request or its answer fails; the cause tells which.
 */
public class GarlavoAccountException extends Exception {

    public GarlavoAccountException(Throwable cause) {
        super(cause);
    }
}
