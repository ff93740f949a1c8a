/*
 * Performs the response-direction translation shared by egress implementations. denormalize reads
 * flags left on the context, then does one of four things: leaves the response alone, replaces it
 * with a 502 error, rewrites an SSE stream through toClientStream, or rewrites a JSON body through
 * toClient. Both rewrite paths lift the pivot answer to a canonical response or event stream
 * before emitting the client format. Subclasses name their format and may override
 * finishClientBody, toolCallSites, streamGraft and errorBody, which are called at fixed points.
 * Every failure ends in an errorBody-shaped error with no upstream detail.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.commons.llm_proxy.SseLines;
import com.mineza.commons.llm_proxy.StreamTerminal;
import com.mineza.entrypoint.llm_proxy.provider.gemini.GeminiStreamedThoughtSignature;
import com.mineza.entrypoint.llm_proxy.provider.gemini.GeminiThoughtSignature;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.deployment.EmissionDirection;
import io.gravitee.llmbridge4j.core.deployment.IngressContext;
import io.gravitee.llmbridge4j.core.envelope.StreamEnvelope;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;
import io.gravitee.llmbridge4j.core.or.v1.spi.LossSink;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * The shared engine of a response-direction egress: the upstream answer arrives
 * in the pivot format, is lifted to the canonical response and emitted in the
 * client's format. {@link #denormalize(HttpExecutionContext)} dispatches on the
 * {@code llmproxy.pivot.response} declaration stashed on the context — each
 * egress only supplies its client leg.
 */
public abstract class PivotEgress implements ClientEgress {

    private static final Logger log = NodeLoggerFactory.getLogger(PivotEgress.class);

    /**
     * This is the object tag that marks a pivot response body when the exchange was not declared
     * as a pivot; only bodies carrying it are rewritten.
     */
    private static final String PIVOT_OBJECT = "response";

    protected final LlmBridge bridge;

    protected final ObjectMapper objectMapper;

    protected PivotEgress(final LlmBridge bridge, final ObjectMapper objectMapper) {
        this.bridge = bridge;
        this.objectMapper = objectMapper;
    }

    /** The client format's name, for the log lines of this engine. */
    protected abstract String clientFormatName();

    /** The bridge identifier of the client format. */
    protected abstract String clientBridgeFormat();

    /**
     * Lifts a pivot response body to the client format, then gives the egress the
     * last word with {@link #finishClientBody(LlmResponse, JsonNode)}.
     *
     * @param pivotBody the upstream response body, in the bridge's Responses format
     *
     * @return the response body re-encoded into the client format
     */
    protected @NonNull JsonNode toClient(final JsonNode pivotBody) {
        // First step: the pivot body is read as a response in FORMAT, and its canonical payload is
        // taken.
        LlmResponse canonical = bridge
            .ingestResponse(PivotBody.FORMAT, pivotBody, IngressContext.relay())
            .artifact()
            .orPayload();
        // Second step: the canonical response is emitted in the client's bridge format. Relay
        // cargo is stripped in the RESPONSE direction before any hook sees the body.
        JsonNode clientBody = bridge
            .stripRelayCargo(bridge.ingestCanonicalResponse(clientBridgeFormat(), canonical).emit(clientBridgeFormat(), bridge).body(),
                EmissionDirection.RESPONSE
        );
        // Packs the Gemini thought signatures carried by the canonical response
        // into the tool call ids of the client body.
        return GeminiThoughtSignature.packIntoToolCallIds(canonical, finishClientBody(canonical, clientBody), toolCallSites());
    }

    /**
     * Last word on the client body a non-streaming response re-encodes to.
     *
     * @param canonical  the canonical response the body carries
     * @param clientBody the response body re-encoded into the client format
     *
     * @return the client body to emit
     */
    protected JsonNode finishClientBody(final LlmResponse canonical, final JsonNode clientBody) {
        // Identity by default. An override runs before thought signatures are packed, so the
        // packing sees the finished body.
        return clientBody;
    }

    /**
     * Re-encodes a pivot stream into the client's SSE format, frames included,
     * given the canonical request the client's call asked for.
     *
     * @param chunks    the upstream stream of pivot frames
     * @param canonical the canonical request the client's call asked for
     *
     * @return the stream of frames in the client's format
     */
    protected @NonNull Flowable<Buffer> toClientStream(final Flowable<Buffer> chunks, final LlmRequest canonical) {
        // StreamGraft.of runs the thought-signature graft first and the subclass graft second at
        // every seam. The subclass therefore sees lines, events and frames after the signature
        // handling.
        StreamGraft graft = StreamGraft.of(new GeminiStreamedThoughtSignature(objectMapper, toolCallSites()), streamGraft());
        // Upstream buffers become lines and pass the pivot-line seam. They are then ingested as a
        // canonical stream for the given request and pass the canonical-event seam.
        StreamEnvelope window = bridge
            .ingestStream(PivotBody.FORMAT, canonical, graft.onPivotLines(SseLines.of(chunks)), IngressContext.relay())
            // Lets the graft transform the canonical events before the client window is built.
            .mutate(graft::onCanonicalEvents);
        // The window is emitted with a direct target for the request's model and a no-op loss
        // sink, so emission losses are not reported. Frames then pass the client-frame seam. defer
        // runs the terminal check only after every frame has gone through, and each emitted frame
        // is cast to String.
        return window
            .emit(clientBridgeFormat(), EgressTarget.direct(clientBridgeFormat(), canonical.model()), LossSink.NOOP, bridge)
            .compose(graft::onClientFrames)
            // A stream that ended without a terminal event raised no error,
            // so it is detected here and ended with an error event.
            .concatWith(Flowable.defer(() -> unterminatedStreamFrame(window)))
            .map(frame -> Buffer.buffer((String) frame));
    }

    /**
     * Returns one error frame when StreamTerminal reports that the window ended without a provider
     * terminal, and nothing otherwise. A normally ended stream gets no extra frame.
     */
    private Flowable<String> unterminatedStreamFrame(final StreamEnvelope window) {
        if (!StreamTerminal.endedWithoutProviderTerminal(window)) {
            return Flowable.empty();
        }
        log.warn("The {} stream ended without a provider terminal event, ending it with an error event", clientFormatName());
        return Flowable.just(streamErrorEvent("The upstream stream ended without a terminal event."));
    }

    /**
     * The places of the client's wire-shape tool calls, against which thought
     * signatures are packed and unpacked.
     *
     * @return the client's tool-call sites to pack and unpack thought signatures against
     */
    protected ToolCallSites toolCallSites() {
        return ToolCallSites.NONE;
    }

    /**
     * The egress's own stream transformations, run on the pivot lines, the
     * canonical events and the client frames.
     *
     * @return the egress's stream graft
     */
    protected StreamGraft streamGraft() {
        return StreamGraft.NONE;
    }

    @Override
    public Completable denormalize(final HttpExecutionContext ctx) {
        // The failure flag is checked first, so a flagged exchange is never rewritten or passed
        // through.
        if (Boolean.TRUE.equals(ctx.getInternalAttribute("llmproxy.translation.failed"))) {
            return failTranslationClosed(ctx);
        }

        // A declared pivot response is always re-encoded; an un-declared stream
        // passes through untouched.
        boolean declared = Boolean.TRUE.equals(ctx.getInternalAttribute("llmproxy.pivot.response"));
        // With a pivot format stashed, an un-declared body may still be a
        // replayed pivot body, recognized below by its object tag.
        boolean mayBeReplayed = ctx.getInternalAttribute("llmproxy.pivot.format") != null;

        // When neither flag is set, the exchange was not mediated through the pivot, and the
        // response is left untouched.
        if (!declared && !mayBeReplayed) {
            return Completable.complete();
        }

        HttpHeaders headers = ctx.response().headers();
        // Headers can be null; the response is then handled as a JSON body, not a stream.
        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType != null && contentType.startsWith("text/event-stream")) {
            // Only the JSON path checks the object tag, so an undeclared stream is passed through
            // without inspection.
            if (!declared) {
                return Completable.complete();
            }
            LlmRequest canonical = ctx.getInternalAttribute("llmproxy.client.canonical.request");
            // A declared stream needs the canonical request to ingest the pivot events. Without
            // it, the chunks are replaced by a single 502 JSON error.
            if (canonical == null) {
                ctx.withLogger(log).warn("No canonical request stashed for a declared pivot stream \u2014 failing closed");
                ctx.response().chunks(Flowable.just(failClosed(ctx)));
                return Completable.complete();
            }

            // The stream is rendered with the selected model, the override first.
            String override = ctx.getAttribute("llmproxy.model.override");
            String selected = StringUtils.hasText(override) ? override : ctx.getAttribute("llmproxy.model");
            // With override "m2" and model "m1", responseRequest carries "m2". With no override,
            // it carries "m1". When both are blank, the canonical request is kept as stashed.
            LlmRequest responseRequest = StringUtils.hasText(selected) ? canonical.update(b -> b.model(selected)) : canonical;

            // The chunks are replaced by a lazy flow, so the method completes at once, before any
            // frame is translated.
            ctx
                .response()
                .chunks(
                    toClientStream(ctx.response().chunks(), responseRequest)
                        .onErrorResumeNext(error -> {
                            // Once the stream has started the exchange cannot be failed closed:
                            // a generic error event ends the stream provider-shaped, with no
                            // upstream detail leaked.
                            ctx
                                .withLogger(log)
                                .warn("Failed to re-encode the {} stream, ending it with an error event", clientFormatName(), error);
                            // The failed remainder is replaced by one data event; frames already
                            // sent stay sent.
                            return Flowable.just(Buffer.buffer(streamErrorEvent("Failed to translate the upstream stream.")));
                        })
                );
            return Completable.complete();
        }

        // On the JSON path, onBody rewrites the whole buffered body at once. defaultIfEmpty makes
        // the decision run even when the upstream sent no body.
        return ctx
            .response()
            .onBody(buffer ->
                buffer
                    .defaultIfEmpty(Buffer.buffer())
                    .flatMapMaybe(payload -> {
                        // Only a declared mediation or a body tagged with the
                        // pivot object is re-encoded.
                        JsonNode pivot;
                        try {
                            pivot = objectMapper.readTree(payload.getBytes());
                        } catch (IOException e) {
                            ctx.withLogger(log).debug("{} response body is not JSON, passing through", clientFormatName(), e);
                            return Maybe.just(payload);
                        }
                        // Take an undeclared exchange with a pivot format stashed. A body with
                        // "object":"response" is rewritten, while "object":"chat.completion" or a
                        // missing tag passes through. path never returns null, so no null check is
                        // needed.
                        if (!declared && !PIVOT_OBJECT.equals(pivot.path("object").asText())) {
                            return Maybe.just(payload);
                        }

                        try {
                            // This covers toClient's whole chain, including subclass hooks; any
                            // exception it throws lands in the catch below.
                            byte[] clientBody = objectMapper.writeValueAsBytes(toClient(pivot));
                            // The re-encoded body differs in length from the pivot one.
                            ctx.response().contentLength(clientBody.length);
                            return Maybe.just(Buffer.buffer(clientBody));
                        } catch (IOException | RuntimeException e) {
                            // A failed re-encode must not reach the client as a 200,
                            // nor leak internals.
                            ctx.withLogger(log).warn("Failed to denormalize the {} response, failing closed", clientFormatName(), e);
                            // failClosed also sets the 502 status, the JSON content type and the
                            // length on the response.
                            return Maybe.just(failClosed(ctx));
                        }
                    })
            );
    }

    // A translation failure flagged by the endpoint ends the exchange closed,
    // with a provider-shaped error and no upstream detail.
    private Completable failTranslationClosed(final HttpExecutionContext ctx) {
        ctx.withLogger(log).warn("The endpoint could not translate the response, failing the {} exchange closed", clientFormatName());
        // For a stream, the chunks are replaced by the JSON error body, the
        // content type being reset to JSON.
        HttpHeaders headers = ctx.response().headers();
        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType != null && contentType.startsWith("text/event-stream")) {
            // A single JSON buffer replaces the whole stream, and failClosed switches the content
            // type away from text/event-stream.
            ctx.response().chunks(Flowable.just(failClosed(ctx)));
            return Completable.complete();
        }
        // Any body, including none thanks to defaultIfEmpty, is mapped to the one error buffer.
        // toMaybe turns the resulting Single back into the Maybe that onBody expects.
        return ctx.response().onBody(buffer -> buffer.defaultIfEmpty(Buffer.buffer()).map(ignored -> failClosed(ctx)).toMaybe());
    }

    /**
     * The {@code data:} event a mediated stream ends with when its translation
     * fails: an error event in the provider's shape, with no upstream detail.
     *
     * @param message the provider-shaped error message
     *
     * @return the rendered error event frame
     */
    protected String streamErrorEvent(final String message) {
        // Built on errorBody, so a subclass that overrides it changes the event shape too. The
        // trailing blank line closes the SSE event.
        return "data: " + errorBody(message, "response", "api_error", "api_error") + "\n\n";
    }

    /**
     * Mutates the response status, content type and length before returning the body, so callers
     * must send its buffer as the entire body.
     */
    private Buffer failClosed(final HttpExecutionContext ctx) {
        // Provider-shaped, never upstream detail: a mediated client reads this
        // format's error envelope, whatever the upstream's.
        byte[] body = errorBody("Failed to translate the upstream response.", "response", "api_error", "api_error")
            .getBytes(StandardCharsets.UTF_8);
        ctx.response().status(502);
        ctx.response().headers().set("Content-Type", "application/json");
        ctx.response().contentLength(body.length);
        return Buffer.buffer(body);
    }
}
