/*
 * A message-processing exception for a failed message, whose text is passed through unchanged from
 * the caller.
 */
package com.mineza.entrypoint.webhook.exception;

import io.gravitee.gateway.reactive.api.exception.MessageProcessingException;

import java.io.Serial;

/**
 * Gateway exception related to message error.
 */
public class MessageFailureException extends MessageProcessingException {

    @Serial
    private static final long serialVersionUID = 4073085970923180823L;

    public MessageFailureException(String message) {
        super(message);
    }
}
