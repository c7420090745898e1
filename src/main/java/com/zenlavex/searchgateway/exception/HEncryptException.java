/*
 * A checked exception that keeps only a message and no cause.
 */
package com.zenlavex.searchgateway.exception;

public class HEncryptException extends Exception {
    private static final long serialVersionUID = 1L;

    public HEncryptException(String message) {
        super(message);
    }
}
