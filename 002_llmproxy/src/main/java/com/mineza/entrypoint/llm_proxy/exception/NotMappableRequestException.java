/*
 * Unchecked exception for a request that cannot be mapped. It carries the path of the offending
 * request parameter alongside the message and an optional cause.
 */
package com.mineza.entrypoint.llm_proxy.exception;

import lombok.Getter;

@Getter
public class NotMappableRequestException extends RuntimeException {

    private final String param;

    public NotMappableRequestException(String param, String message) {
        super(message);
        this.param = param;
    }

    public NotMappableRequestException(String param, String message, Throwable cause) {
        super(message, cause);
        this.param = param;
    }
}
