package com.garlavo.android.tracking.js;

/**
 * Unchecked, so track and trackMedia callers may leave it unhandled.
 */
public class JSTrackingException extends RuntimeException {

    public JSTrackingException(String message) {
        super(message);
    }

    public JSTrackingException(Throwable cause) {
        super(cause);
    }
}
