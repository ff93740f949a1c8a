/*
 * Unchecked exception wrapping a ModalityBlockedException from the gating step. It reuses that
 * exception's message, keeps it as the cause, and copies its modality and code next to the request
 * parameter path given by the caller.
 */
package com.mineza.entrypoint.llm_proxy.exception;

import io.gravitee.llmbridge4j.core.modality.Modality;
import io.gravitee.llmbridge4j.core.modality.ModalityBlockedException;

import lombok.Getter;

/**
 * Thrown when a modality gate blocks a request part. Carries the offending modality, its code and the parameter
 * path.
 */
@Getter
public class ModalityBlockedRequestException extends RuntimeException {

    private final String param;
    private final Modality modality;
    private final String code;

    public ModalityBlockedRequestException(String param, ModalityBlockedException cause) {
        super(cause.getMessage(), cause);
        this.param = param;
        this.modality = cause.modality();
        this.code = cause.code();
    }
}
