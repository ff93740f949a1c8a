/*
 * An exception that carries the HTTP status and raw response body of a failed webhook call,
 * exposed through Lombok getters, with detailedMessage building a timestamped failure text from
 * them.
 */
package com.mineza.entrypoint.webhook.exception;

import io.gravitee.gateway.reactive.api.exception.MessageProcessingException;

import java.io.Serial;

import lombok.Getter;

/**
 * Gateway exception related to webhook error.
 */
@Getter
public class HttpServerErrorException extends MessageProcessingException {

    @Serial
    private static final long serialVersionUID = -931625532200074753L;

    private final int httpStatusCode;
    private final String responseBody;

    public HttpServerErrorException(int httpStatusCode, String responseBody) {
        super(String.format("Webhook entrypoint response status is %s", httpStatusCode));
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    /**
     * The date is taken when this method runs, not when the exception was created, and the
     * response-body line is appended only when a body was given.
     */
    public String detailedMessage() {
        StringBuilder message = new StringBuilder()
            .append("Webhook Failure at ")
            .append(new java.util.Date())
            .append(": ")
            .append(getMessage());
        if (responseBody != null) {
            message.append("\n Webhook response body: ").append(responseBody);
        }
        return message.toString();
    }
}
