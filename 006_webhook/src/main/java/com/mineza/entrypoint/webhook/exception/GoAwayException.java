package com.mineza.entrypoint.webhook.exception;

import java.io.Serial;

/**
 * Exception used to indicate that we need to stop the subscription case HTTP delivery are no longer acceptable
 */
public class GoAwayException extends Exception {

    /**
     * Carries no message or cause, so a catch only learns from its type that delivery has to stop.
     */
    @Serial
    private static final long serialVersionUID = 4353327772603524304L;
}
