/*
 * Defines the request-path contract. An ingress claims the MediatedEndpoint values it serves and
 * turns a Request into one of three sealed Result outcomes. The outcome tells the caller to
 * forward the body as is, to forward a rewritten body with an optional notice, or to send a pivot
 * body. A pivot body travels with its canonical request, target path, streaming flag and stripped
 * modalities.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The ingress half of the adapter pattern: it decodes a client request body in
 * the client's provider format and normalizes it to the canonical form the rest
 * of the pipeline operates on, then rewrites the body into the format the
 * upstream ingests.
 *
 * <p>{@link #supports(MediatedEndpoint)} tells whether this ingress handles the
 * endpoint a mediated entrypoint exposes.
 */
public interface ClientIngress {

    boolean supports(MediatedEndpoint endpoint);

    /**
     * Both the argument and the result are declared non-null, so an ingress with nothing to change
     * returns Unchanged rather than null.
     */
    @NonNull Result ingest(@NonNull Request request);

    record Request(@NonNull MediatedEndpoint endpoint, @NonNull String path, @NonNull JsonNode body, boolean enforceUsage) {}

    /**
     * Because the interface is sealed, the three records below are the only outcomes, and a switch
     * over them can be exhaustive.
     */
    sealed interface Result {

        /** The body passes through unchanged. */
        record Unchanged() implements Result {}

        /**
         * The body was rewritten in the client's own format.
         *
         * @param body   the rewritten request body
         * @param notice the response notice, or {@code null} when there is none
         */
        record Rewritten(@NonNull JsonNode body, @Nullable String notice) implements Result {}

        /**
         * The body has been re-encoded through the canonical form into the pivot format.
         *
         * @param body               the pivoted request body
         * @param canonical          the canonical {@code LlmRequest} the client body normalized to
         * @param upstreamPath       the path the redirected call targets, or {@code null} to keep the incoming path
         * @param streaming          whether the call asks for a stream
         * @param strippedModalities the modalities the gate stripped from the request
         */
        record Pivot(@NonNull JsonNode body, @NonNull LlmRequest canonical, @Nullable String upstreamPath, boolean streaming,
            @NonNull List<String> strippedModalities)
            implements Result {
            /**
             * Builds a pivot whose stripped-modality list is the empty immutable List.of().
             */
            public Pivot(@NonNull JsonNode body, @NonNull LlmRequest canonical, @Nullable String upstreamPath, boolean streaming) {
                this(body, canonical, upstreamPath, streaming, List.of());
            }
        }
    }
}
