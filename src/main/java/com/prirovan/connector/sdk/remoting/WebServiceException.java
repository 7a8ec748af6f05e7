/*
 * Checked exception that carries an integer status beside its message, read through getCode; the
 * tests expect values such as 404 and 409.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * A failure with an HTTP-like status code, e.g. a refusal by the backend.
 */
public class WebServiceException extends Exception {

    private final int code;

    public WebServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
