/*
 * Performs the request-direction translation shared by ingress implementations. ingest
 * canonicalizes the prepared client body, lets the subclass adjust the canonical request, and
 * gates it. It then checks that input and a model remain, and emits the pivot body returned as a
 * Result.Pivot. Subclasses supply the bridge format, display name and input parameter, and may
 * override the hooks. Failures surface as NotMappableRequestException or
 * ModalityBlockedRequestException.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.entrypoint.llm_proxy.exception.ModalityBlockedRequestException;
import com.mineza.entrypoint.llm_proxy.exception.NotMappableRequestException;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.gravitee.llmbridge4j.core.fidelity.LossCategory;
import io.gravitee.llmbridge4j.core.fidelity.LossEvent;
import io.gravitee.llmbridge4j.core.modality.ModalityBlockedException;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The shared engine of a request-direction ingress: the client body is
 * canonicalized through the bridge, gated, and re-rendered into the
 * {@linkplain PivotBody#FORMAT pivot format} the relayed call ingests. Each
 * ingress implementation only supplies its client leg — the format, its
 * error wording, and its hooks.
 */
public abstract class PivotIngress implements ClientIngress {

    protected final LlmBridge bridge;

    protected PivotIngress(final LlmBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * The client format's bridge identifier.
     *
     * @return the client format's bridge identifier
     */
    protected abstract String sourceBridgeFormat();

    /** The client format's name, for the 400s raised at its boundary. */
    protected abstract String formatDisplayName();

    /** The client body parameter failures are attributed to. */
    protected abstract String inputParam();

    /** Makes over the canonical request before it is gated and relayed. */
    protected LlmRequest finishCanonical(final LlmRequest canonical, final Request request) {
        return canonical;
    }

    /**
     * Names the path the rerouted call targets — resolved after
     * {@link #finishCanonical} has decided the call's shape.
     *
     * @param request the request being ingested
     *
     * @return the upstream path, or {@code null} to keep the incoming path
     */
    protected @Nullable String upstreamPath(final Request request) {
        // The default target is the chat-completions path, not null, so a subclass must override
        // this method to keep the incoming path.
        return MediatedEndpoint.CHAT_COMPLETIONS_PATH.getPath();
    }

    /**
     * Names whether the call asks for a stream.
     *
     * @param request the request being ingested
     *
     * @return whether the call asks for a stream
     */
    protected boolean streaming(final Request request) {
        // at returns a missing node when the field is absent, which reads as false, so a body
        // without stream is non-streaming.
        return request.body().at("/stream").asBoolean();
    }

    /**
     * Rewrites a client body into the shape the bridge ingests.
     *
     * @param clientBody the client body as received
     *
     * @return the body to canonicalize
     */
    protected JsonNode prepareClientBody(final JsonNode clientBody) {
        return clientBody;
    }

    @Override
    public final @NonNull Result ingest(final @NonNull Request request) {
        // prepareClientBody runs before canonicalization, and finishCanonical's result is put back
        // with withPayload before the gate. The gate therefore judges the adjusted request.
        CanonicalArtifact<LlmRequest> artifact = canonicalize(prepareClientBody(request.body()));
        CanonicalArtifact<LlmRequest> gated = gate(
            artifact.withPayload(finishCanonical(artifact.orPayload(), request))
        );
        LlmRequest canonical = gated.orPayload();
        // The check runs after gating, so the input that counts is what remains once the gate has
        // run.
        if (canonical.input() == null || canonical.input().isEmpty()) {
            throw new NotMappableRequestException(inputParam(), "no message could be read from the request body");
        }
        // A blank model is rejected as well as a missing one, and this checked model names the
        // relay target below.
        String model = canonical.model();
        if (model == null || model.isBlank()) {
            throw new NotMappableRequestException("model", "the request body carries no model");
        }
        // Renders the pivot body the same way PivotBody.of does.
        JsonNode body = bridge.ingestCanonical(PivotBody.FORMAT, canonical).emit(EgressTarget.relay(PivotBody.FORMAT, model), bridge).body();
        // upstreamPath and streaming are read from the original request, after finishCanonical has
        // run.
        return new Result.Pivot(body, canonical, upstreamPath(request), streaming(request), strippedModalities(gated));
    }

    /**
     * Names the modalities the gate stripped, read off the modality-blocked
     * losses of the fidelity report.
     *
     * @param gated the gated canonical artifact, carrying the fidelity report
     *
     * @return the distinct modality names, or an empty list
     */
    private static List<String> strippedModalities(final CanonicalArtifact<LlmRequest> gated) {
        // With no fidelity report, nothing is recorded as stripped.
        if (gated.fidelity() == null) {
            return List.of();
        }
        // Only MODALITY_BLOCKED losses count, and each reason code keeps the text after its first
        // colon. So "x:image" gives "image", while a code without a colon is kept whole because
        // indexOf returns -1. Duplicates collapse in first-seen order.
        return gated
            .fidelity()
            .losses()
            .stream()
            .filter(loss -> loss.category() == LossCategory.MODALITY_BLOCKED)
            .map(LossEvent::reasonCode)
            .filter(Objects::nonNull)
            .map(reason -> reason.substring(reason.indexOf(':') + 1))
            .distinct()
            .toList();
    }

    // A malformed client body is the client's error: a 400, never passed
    // through as an opaque upstream failure.
    private CanonicalArtifact<LlmRequest> canonicalize(final JsonNode clientBody) {
        try {
            // Any runtime failure of the bridge is reported on the body parameter, with the format
            // display name and the cause attached.
            return bridge.ingestRequest(sourceBridgeFormat(), clientBody).artifact();
        } catch (RuntimeException e) {
            throw new NotMappableRequestException("body", "the request body is not a valid " + formatDisplayName() + " request", e);
        }
    }

    // A modality the gate blocks is rejected as a client error on the input parameter.
    private CanonicalArtifact<LlmRequest> gate(final CanonicalArtifact<LlmRequest> artifact) {
        try {
            return bridge.gate(artifact);
        } catch (ModalityBlockedException e) {
            // Only ModalityBlockedException is translated here; other failures from the gate
            // propagate unchanged.
            throw new ModalityBlockedRequestException(inputParam(), e);
        }
    }
}
