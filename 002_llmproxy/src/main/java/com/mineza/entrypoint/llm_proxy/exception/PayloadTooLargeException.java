/*
 * Unchecked exception carrying only a message, signalling an oversized payload.
 */
package com.mineza.entrypoint.llm_proxy.exception;

public class PayloadTooLargeException extends RuntimeException {

    public PayloadTooLargeException(String message) {
        super(message);
    }
}
