/*
 * Holds the two bridge conversions of the pivot format. The method of renders a canonical request
 * as a pivot body, and canonicalOf reads one back; both name FORMAT and use relay targets or
 * contexts.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.deployment.IngressContext;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import org.jspecify.annotations.NullMarked;

/**
 * Converts between the canonical {@link LlmRequest} and a request body in the
 * {@link #FORMAT Responses wire format}, the pivot format.
 */
@NullMarked
public final class PivotBody {

    /** The bridge identifier of the pivot format. */
    public static final String FORMAT = "openai-responses";

    /**
     * The constructor is private, so this holder of static helpers is never instantiated.
     */
    private PivotBody() {}

    /** Renders a canonical request as a pivot body. */
    public static JsonNode of(final LlmBridge bridge, final LlmRequest canonical) {
        // Ingests the canonical request as FORMAT, emits it to a relay target in that same format
        // for the request's own model, and keeps only the body.
        return bridge
            .ingestCanonical(FORMAT, canonical)
            .emit(EgressTarget.relay(FORMAT, canonical.model()), bridge)
            .body();
    }

    /**
     * Lifts a pivot body back to its canonical request.
     */
    public static LlmRequest canonicalOf(final LlmBridge bridge, final JsonNode pivotBody) {
        return bridge.ingestRequest(FORMAT, pivotBody, IngressContext.relay()).artifact().orPayload();
    }
}
