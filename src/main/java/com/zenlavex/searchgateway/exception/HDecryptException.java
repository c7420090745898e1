/*
 * A checked exception that keeps only a message and no cause.
 */
package com.zenlavex.searchgateway.exception;

public class HDecryptException extends Exception {
    private static final long serialVersionUID = 1L;

    public HDecryptException(String message) {
        super(message);
    }
}
