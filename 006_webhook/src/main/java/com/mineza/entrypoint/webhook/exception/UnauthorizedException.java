/*
 * A message-processing exception for authentication failures, built either from an HTTP status,
 * formatted into the same text HttpServerErrorException uses, or from a caller's own message.
 */
package com.mineza.entrypoint.webhook.exception;

import io.gravitee.gateway.reactive.api.exception.MessageProcessingException;

import java.io.Serial;

/**
 * Gateway exception related to authentication to the external provider.
 */
public class UnauthorizedException extends MessageProcessingException {

    @Serial
    private static final long serialVersionUID = 9095800730219968306L;

    public UnauthorizedException(int httpStatusCode) {
        super(String.format("Webhook entrypoint response status is %s", httpStatusCode));
    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
