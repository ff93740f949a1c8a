/*
 * Exposes an HTTP response relayed from an openai-responses upstream as canonical frames, and
 * writes back whatever the policies made of it. source() chooses among three things: a turn
 * written in the model's place, a wholesale replacement flow, or the upstream answer. The upstream
 * answer is lowered through the bridge, either as one turn from the whole body or as events from
 * the SSE chunks. Policies register onDeltas, deltas(Flowable) or answer(Turn), and writeBack()
 * must run afterwards to apply them. Mutable fields tie these calls together: terminal is captured
 * while the upstream answer is read, so stopReason, usage and failure stay empty until then.
 * streamRead lets a streamed body be consumed only once.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.commons.llm_proxy.SseLines;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpBaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpBaseResponse;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.gravitee.gateway.reactive.api.context.llm.ErrorFrame;
import io.gravitee.gateway.reactive.api.context.llm.Frame;
import io.gravitee.gateway.reactive.api.context.llm.LlmResponse;
import io.gravitee.gateway.reactive.api.context.llm.Role;
import io.gravitee.gateway.reactive.api.context.llm.StopReason;
import io.gravitee.gateway.reactive.api.context.llm.Turn;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.deployment.EmissionContext;
import io.gravitee.llmbridge4j.core.deployment.IngressContext;
import io.gravitee.llmbridge4j.core.envelope.StreamEnvelope;
import io.gravitee.llmbridge4j.core.or.v1.event.OrEvent;
import io.gravitee.llmbridge4j.core.or.v1.model.ContentPart;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.ItemStatus;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.MessageItem;
import io.gravitee.llmbridge4j.core.or.v1.model.ResponseStatus;
import io.gravitee.llmbridge4j.core.or.v1.spi.LossSink;
import io.gravitee.llmbridge4j.core.or.v1.spi.RelayStreamEgressSpec;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.CustomLog;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The llm response of a request relayed through the {@code openai-responses} pivot.
 *
 * <p>It reads the upstream answer as canonical frames, either from a whole body or from an event stream,
 * and writes back what the policies made of it: the answer with its deltas transformed, a wholesale
 * replacement of its deltas, or a turn written in the model's place.
 */
@CustomLog
@NullMarked
public class PivotLlmResponse implements LlmResponse {

    private final HttpPlainResponse httpResponse;
    private final HttpExecutionContext ctx;
    /**
     * Decides only the shape of a written answer (event stream or JSON body); how the upstream
     * answer is read is decided by streamed() from its Content-Type.
     */
    private final boolean clientStreaming;
    private final LlmBridge bridge;
    /**
     * objectMapper parses and serializes the wire JSON bodies, while canonicalMapper is handed to
     * CanonicalDeltas for every conversion between canonical objects and frames.
     */
    private final ObjectMapper objectMapper;
    private final ObjectMapper canonicalMapper;
    /** The bundle's canonical request, for decoding the stream and shaping a relay back out. */
    private final Supplier<LlmRequest> originatingRequest;

    /**
     * Ends a Failed stream whose response declares no failure of its own.
     */
    private static final ErrorFrame FAILED_WITHOUT_DETAILS = new ErrorFrame(StopReason.ERROR, null);
    private static final String EVENT_STREAM = "text/event-stream";

    /** Ids of the response and message item of an answer written in the model's place. */
    private static final String ANSWER_ID = "resp_llmproxy";
    /**
     * Also prefixes the item ids of written tool calls, as in msg_llmproxy_call_1.
     */
    private static final String ANSWER_ITEM_ID = "msg_llmproxy";

    private static final String READ_ONCE_GUIDANCE =
        "register onDeltas(...) to transform it as it flows, or answer(Turn) to write another one";
    private static final String NO_WHOLESALE_ON_A_STREAM =
        "A wholesale delta replacement cannot be written onto a streamed answer, " +
        "leaving it unapplied; answer(Turn) is what replaces one";

    /**
     * Grows by composition with each onDeltas registration and is cleared by answer(Turn); null
     * means frames pass through untouched.
     */
    private @Nullable FlowableTransformer<Frame, Frame> transformer;
    private @Nullable Flowable<Frame> replacement;
    /**
     * Null until observed() sees a whole body or a Completed or Failed event; stopReason, usage
     * and failure all derive from it.
     */
    private io.gravitee.llmbridge4j.core.or.v1.model.@Nullable LlmResponse terminal;
    private @Nullable Turn answer;
    /**
     * Set once the upstream chunks were consumed, by streamedFrames or by writeBackStream, and
     * never reset; it blocks any second read of the stream.
     */
    private boolean streamRead;

    public PivotLlmResponse(
        HttpExecutionContext ctx,
        boolean clientStreaming,
        LlmBridge bridge,
        ObjectMapper objectMapper,
        ObjectMapper canonicalMapper,
        Supplier<LlmRequest> originatingRequest
    ) {
        this.ctx = ctx;
        this.httpResponse = ctx.response();
        this.clientStreaming = clientStreaming;
        this.bridge = bridge;
        this.objectMapper = objectMapper;
        this.canonicalMapper = canonicalMapper;
        this.originatingRequest = originatingRequest;
    }

    @Override
    public Flowable<Frame> deltas() {
        // Deferred so the source is chosen at subscription time and reflects an answer or
        // replacement registered after deltas() was called.
        return Flowable.defer(this::source);
    }

    @Override
    public void deltas(Flowable<Frame> deltas) {
        // The last call wins; the transformer is kept but source() and writeBackBody skip it for a
        // replacement.
        this.replacement = deltas;
    }

    @Override
    public Completable onDeltas(FlowableTransformer<Frame, Frame> onDeltas) {
        // The registration only happens when the returned Completable is subscribed, not when
        // onDeltas is called.
        return Completable.fromRunnable(() -> {
            FlowableTransformer<Frame, Frame> previous = this.transformer;
            // Earlier transformers run first: registering A then B yields
            // flow.compose(A).compose(B).
            this.transformer =
                previous == null
                    ? onDeltas
                    : flow -> flow.compose(previous).compose(onDeltas);
        });
    }

    @Override
    public Completable answer(Turn turn) {
        return Completable.defer(() -> {
            if (turn == null || !Role.ASSISTANT.equals(turn.role())) {
                return Completable.error(new IllegalArgumentException("An answer written in the model's place must be an assistant turn"));
            }
            // Checked at subscription time, since a response already ended can no longer take a
            // new body or chunks.
            if (httpResponse.ended()) {
                return Completable.error(new IllegalStateException("The response has already been flushed, there is nothing left to answer"));
            }
            // Drops earlier transformations and any replacement; an onDeltas registered after this
            // still applies to the written turn through source().
            this.transformer = null;
            this.replacement = null;
            this.answer = turn;
            ctx.setInternalAttribute("invoker.skip", true);
            return Completable.complete();
        });
    }

    /**
     * Folds the turns into one; an empty assistant turn when there are none.
     */
    public Single<Turn> aggregated() {
        // Merges the turns pairwise in order with CanonicalDeltas::merge; with no turn at all the
        // result is emptyTurn(), never an empty Single.
        return turns()
            .reduce(CanonicalDeltas::merge)
            .switchIfEmpty(Single.fromCallable(PivotLlmResponse::emptyTurn));
    }

    /** Known from the answer written, or from the terminal once the upstream answer was read; empty until then. */
    public Optional<StopReason> stopReason() {
        if (answer != null) {
            // A written answer decides on its own: any tool call gives TOOL_CALLS, otherwise STOP,
            // whatever the upstream terminal said.
            return Optional.of(answer.toolCalls().isEmpty() ? StopReason.STOP : StopReason.TOOL_CALLS);
        }
        return Optional.ofNullable(terminal).flatMap(CanonicalDeltas::stopReason);
    }

    /**
     * The usage the upstream terminal reports, once it was read.
     */
    public Optional<LlmResponse.Usage> usage() {
        return Optional.ofNullable(terminal).flatMap(CanonicalDeltas::usage);
    }

    /**
     * What the upstream terminal reports as gone wrong. Empty for a written answer, which is never a
     * failure, until a terminal was read, and for a terminal that carries none.
     */
    public Optional<ErrorFrame> failure() {
        if (answer != null) {
            return Optional.empty();
        }
        return Optional.ofNullable(terminal).flatMap(canonical -> CanonicalDeltas.failure(canonical, canonicalMapper));
    }

    public Completable writeBack() {
        // Checks run in this order: a written answer always wins, then a consumed stream is an
        // error, then with nothing registered the upstream response is left untouched.
        if (answer != null) {
            return writeBackAnswer();
        }
        if (streamRead) {
            return Completable.error(
                new IllegalStateException(
                    "A policy consumed the streamed answer, there is nothing left to relay: " + READ_ONCE_GUIDANCE
                )
            );
        }
        if (transformer == null && replacement == null) {
            return Completable.complete();
        }
        // Only reached with a transformer or a replacement registered; the Content-Type of the
        // upstream decides between rewriting the event stream and rewriting the body.
        return streamed() ? writeBackStream() : writeBackBody();
    }

    /**
     * The frames of whatever was written in the model's place, of a replacement, or of the upstream
     * answer. The {@linkplain #onDeltas transformer} applies to all but a replacement.
     */
    private Flowable<Frame> source() {
        if (answer != null) {
            // A written turn is also run through the transformer, unlike a replacement.
            return applyTransformer(Flowable.just(answer));
        }
        if (replacement != null) {
            return replacement;
        }
        // Reading the upstream answer here is what sets terminal, through observed().
        return applyTransformer(streamed() ? streamedFrames() : directFrames());
    }

    private Flowable<Frame> applyTransformer(Flowable<Frame> frames) {
        return transformer == null ? frames : frames.compose(transformer);
    }

    /**
     * The upstream event stream, ingested as canonical events and read as frames, the terminal observed
     * on the way. Like the wire itself, it can only be read once.
     */
    private Flowable<Frame> streamedFrames() {
        // The check and the flag run per subscription, so a second subscriber gets an error
        // instead of an empty or partial stream.
        return Flowable.defer(() -> {
            if (streamRead) {
                return Flowable.error(new IllegalStateException("A streamed answer can only be read once: " + READ_ONCE_GUIDANCE));
            }
            streamRead = true;
            LlmRequest canonical = originatingRequest.get();
            // streamRead is already set at this point, so even this empty read uses up the stream.
            if (canonical == null) {
                return Flowable.empty();
            }
            // Lives for one read of the stream and is shared by both CanonicalDeltas calls;
            // rememberToolName sees each event before frameOf converts it.
            Map<String, String> toolNames = new HashMap<>();
            return bridge
                .ingestStream("openai-responses", canonical, SseLines.of(httpResponse.chunks()), IngressContext.relay())
                .consumeCanonical()
                .map(this::observed)
                .concatMapMaybe(event -> {
                    CanonicalDeltas.rememberToolName(event, toolNames);
                    // Empty when the event maps to no frame.
                    return Maybe.fromCallable(() -> frameOf(event, toolNames));
                });
        });
    }

    private @Nullable Frame frameOf(OrEvent event, Map<String, String> toolNames) {
        if (event instanceof OrEvent.Failed failed) {
            // A failed stream ends on its failure, or on a bare error when it declares none.
            return CanonicalDeltas.failure(failed.response(), canonicalMapper).orElse(FAILED_WITHOUT_DETAILS);
        }
        return CanonicalDeltas.toDelta(event, toolNames, canonicalMapper);
    }

    /** The whole response read as one turn, followed by its failure when it has one. */
    private Flowable<Frame> directFrames() {
        // An empty body gives no frames at all and leaves terminal null.
        return canonicalBody().flatMapPublisher(canonical -> {
            Flowable<Frame> turn = Flowable.just(CanonicalDeltas.toTurn(canonical, canonicalMapper));
            // A response that carries a failure yields two frames, the turn and then its
            // ErrorFrame; otherwise the turn alone.
            return CanonicalDeltas.failure(canonical, canonicalMapper).map(failure -> turn.concatWith(Flowable.just(failure))).orElse(turn);
        });
    }

    /** Whether the upstream answered on an event stream. */
    private boolean streamed() {
        HttpHeaders headers = httpResponse.headers();
        // A response without headers counts as not streamed and is read as a body.
        String contentType = headers == null ? null : headers.get("Content-Type");
        // A prefix match, so a value such as text/event-stream; charset=utf-8 still counts as a
        // stream.
        return contentType != null && contentType.startsWith(EVENT_STREAM);
    }

    /**
     * Lowers a non-empty {@code openai-responses} body to the canonical response, kept as the terminal.
     */
    private Maybe<io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse> canonicalBody() {
        return httpResponse
            .body()
            .filter(buffer -> buffer.length() > 0)
            .map(buffer -> objectMapper.readTree(buffer.getBytes()))
            .map(pivot -> observed(canonicalOf(pivot)));
    }

    private io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse canonicalOf(JsonNode pivotBody) {
        return bridge
            .ingestResponse("openai-responses", pivotBody, IngressContext.relay())
            .artifact()
            .orPayload();
    }

    /** Keeps the canonical response as the terminal. */
    private io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse observed(io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse canonical) {
        this.terminal = canonical;
        return canonical;
    }

    /** Keeps the terminal a stream carries as it streams past. */
    private OrEvent observed(OrEvent event) {
        // Only Completed and Failed carry a terminal; every event is returned unchanged so the
        // stream keeps flowing.
        switch (event) {
            case OrEvent.Completed completed -> terminal = completed.response();
            case OrEvent.Failed failed -> terminal = failed.response();
            default -> {
            }
        }
        return event;
    }

    /**
     * Rewrites the text of a whole response body from the transformed or replaced frames, and
     * remeasures the declared length of the rewritten body.
     */
    private Completable writeBackBody() {
        // Only registers the rewrite on the plain response; it runs when the body later flows
        // through onBody.
        return httpResponse.onBody(body ->
            body.flatMap(buffer -> {
                JsonNode pivot;
                try {
                    pivot = objectMapper.readTree(buffer.getBytes());
                } catch (IOException e) {
                    // Not json: the body is relayed unchanged.
                    ctx.withLogger(log).debug("The response body is not json, leaving the llm rewrite unapplied", e);
                    return Maybe.just(buffer);
                }
                // The body read as one turn, run through the transformer, unless a replacement stands in.
                Flowable<Frame> frames =
                    replacement != null
                        ? replacement
                        : applyTransformer(Flowable.just(CanonicalDeltas.toTurn(observed(canonicalOf(pivot)), canonicalMapper)));
                // Only Turn frames are kept and merged, so an ErrorFrame cannot change the body;
                // with no turn, defaultIfEmpty relays the original buffer.
                return frames
                    .ofType(Turn.class)
                    .reduce(CanonicalDeltas::merge)
                    .map(turn -> Buffer.buffer(objectMapper.writeValueAsBytes(patchText(pivot, turn.content()))))
                    .map(rewritten -> {
                        // The rewritten text changes the byte count, so the declared length must
                        // follow or the client would read a truncated or overlong body.
                        httpResponse.contentLength(rewritten.length());
                        return rewritten;
                    })
                    .defaultIfEmpty(buffer)
                    .toMaybe();
            })
        );
    }

    /**
     * Writes the turn's content into the first text part and empties the others. A turn without content
     * empties them all.
     */
    private JsonNode patchText(JsonNode pivot, @Nullable String content) {
        // Spans every output item: with two message items of one text part each, the first part
        // gets the content and the second becomes an empty string.
        boolean first = true;
        for (JsonNode item : pivot.path("output")) {
            for (JsonNode part : item.path("content")) {
                // Only object parts with a textual text field are touched; function calls and
                // other parts keep their content.
                if (part instanceof ObjectNode object && object.path("text").isTextual()) {
                    object.put("text", first ? (content == null ? "" : content) : "");
                    first = false;
                }
            }
        }
        return pivot;
    }

    /**
     * Relays the upstream stream with the transformer applied to its events, shaped back out as an
     * {@code openai-responses} stream.
     */
    private Completable writeBackStream() {
        return Completable.fromRunnable(() -> {
            // Set before the early returns below, so even an unapplied rewrite uses up the stream
            // for any later deltas() read.
            streamRead = true;
            LlmRequest canonical = originatingRequest.get();
            if (canonical == null) {
                ctx.withLogger(log).warn("No canonical request stashed for the streamed answer, leaving the llm rewrite unapplied");
                return;
            }
            // A replacement cannot be laid over live events; the upstream chunks are then relayed
            // as they are.
            if (replacement != null) {
                ctx.withLogger(log).warn(NO_WHOLESALE_ON_A_STREAM);
                return;
            }
            // Without a transformer the patch uses the identity, so the stream is still re-emitted
            // through the bridge.
            StreamTextPatch patch = new StreamTextPatch(transformer == null ? flow -> flow : transformer);
            StreamEnvelope window = bridge
                .ingestStream("openai-responses", canonical, SseLines.of(httpResponse.chunks()), IngressContext.relay())
                .mutate(events -> events.doOnNext(this::observed).concatMap(patch::apply));
            // The emitted openai-responses chunks replace the upstream chunks; each chunk is cast
            // to String before buffering.
            httpResponse.chunks(
                window
                    .emit("openai-responses", EgressTarget.relay("openai-responses", canonical.model()), LossSink.NOOP, bridge)
                    .map(chunk -> Buffer.buffer((String) chunk))
            );
        });
    }

    /**
     * Replaces the upstream answer with the written one, in whatever shape the client asked for.
     */
    private Completable writeBackAnswer() {
        // aggregated() runs the written turn through source(), so a transformer registered after
        // answer(Turn) shapes what is written.
        return aggregated().flatMapCompletable(turn -> Completable.fromAction(() -> writeAnswer(turn)));
    }

    private void writeAnswer(Turn turn) throws IOException {
        ctx.setInternalAttribute("llmproxy.pivot.response", true);
        // The status is forced to 200 whatever the upstream returned, since the written answer
        // stands in for it.
        httpResponse.status(200);
        // The written answer is not encoded, and the upstream's declared length does not fit it.
        HttpHeaders headers = httpResponse.headers();
        if (headers != null) {
            headers.remove("Content-Encoding");
            headers.remove("Content-Length");
            // The Content-Type follows what the client asked for, not what the upstream sent.
            headers.set("Content-Type", clientStreaming ? EVENT_STREAM : "application/json");
        }

        if (clientStreaming) {
            httpResponse.chunks(answerFrames(turn));
        } else {
            Buffer body = Buffer.buffer(objectMapper.writeValueAsBytes(answerBody(turn)));
            // The declared length is set from the serialized bytes before the body is replaced.
            httpResponse.contentLength(body.length());
            httpResponse.body(body);
        }
    }

    /**
     * Builds a completed canonical response from the turn and emits it as an openai-responses JSON
     * body through the bridge.
     */
    private JsonNode answerBody(Turn turn) {
        return bridge
            .ingestCanonicalResponse("openai-responses", fabricated(turn, ResponseStatus.COMPLETED))
            .emit(EgressTarget.relay("openai-responses", answeredModel()), bridge)
            .body();
    }

    private Flowable<Buffer> answerFrames(Turn turn) {
        return Flowable.defer(() -> {
            LlmRequest request = originatingRequest.get();
            // The headers already announce an event stream at this point, so the client gets a
            // stream with no events.
            if (request == null) {
                ctx.withLogger(log).warn("No canonical request stashed for the answer, leaving the stream empty");
                return Flowable.empty();
            }
            return answerEvents(turn)
                .compose(
                    bridge
                        .adapter("openai-responses")
                        .streamFromCanonicalRelay(new RelayStreamEgressSpec(request, EmissionContext.relay("openai-responses", request.model()), LossSink.NOOP))
                )
                .map(chunk -> Buffer.buffer((String) chunk));
        });
    }

    /** A turn as the lifecycle events of one response, a message item for its text, a call per request. */
    private Flowable<OrEvent> answerEvents(Turn turn) {
        // Events follow one response lifecycle: Created and InProgress, then each output item,
        // then a final Completed.
        ArrayList<OrEvent> events = new ArrayList<>();
        io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse opening = fabricated(turn, ResponseStatus.IN_PROGRESS);
        events.add(new OrEvent.Created(opening));
        events.add(new OrEvent.InProgress(opening));

        // Numbers the output items: the text message takes index 0 when present and tool calls
        // follow, so content plus two calls gives indexes 0, 1 and 2, with call ids
        // msg_llmproxy_call_1 and msg_llmproxy_call_2.
        int index = 0;
        if (turn.content() != null) {
            ContentPart.OutputText part = new ContentPart.OutputText(turn.content(), null, null, null);
            Item item = new MessageItem(ANSWER_ITEM_ID, MessageItem.Role.ASSISTANT, List.of(part), ItemStatus.COMPLETED, null, null);
            events.add(new OrEvent.OutputItemAdded(index, item));
            // The part opens empty and then receives the whole text in a single delta, as a
            // streamed part would.
            events.add(new OrEvent.ContentPartAdded(ANSWER_ITEM_ID, index, 0, new ContentPart.OutputText("", null, null, null)));
            events.add(new OrEvent.OutputTextDelta(ANSWER_ITEM_ID, index, 0, turn.content(), null));
            events.add(new OrEvent.OutputTextDone(ANSWER_ITEM_ID, index, 0, turn.content()));
            events.add(new OrEvent.ContentPartDone(ANSWER_ITEM_ID, index, 0, part));
            events.add(new OrEvent.OutputItemDone(index, item));
            index++;
        }
        for (Turn.ToolCall call : turn.toolCalls()) {
            String itemId = ANSWER_ITEM_ID + "_call_" + index;
            // Null arguments become "{}", matching what fabricated() puts in the completed
            // response.
            String arguments = call.arguments() == null ? "{}" : call.arguments();
            Item item = new FunctionCallItem(itemId, call.id(), call.name(), arguments, ItemStatus.COMPLETED, null);
            events.add(new OrEvent.OutputItemAdded(index, item));
            events.add(new OrEvent.FunctionCallArgumentsDelta(itemId, index, arguments, null));
            events.add(new OrEvent.FunctionCallArgumentsDone(itemId, index, arguments));
            events.add(new OrEvent.OutputItemDone(index, item));
            index++;
        }
        // The final event carries the full turn with status COMPLETED, whereas the opening events
        // carry IN_PROGRESS.
        events.add(new OrEvent.Completed(fabricated(turn, ResponseStatus.COMPLETED)));
        return Flowable.fromIterable(events);
    }

    /**
     * The canonical response carrying a written turn, with a zero usage.
     */
    private io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse fabricated(Turn turn, ResponseStatus status) {
        // Usage is zero on all three counts, so usage() reports nothing generated for a written
        // answer.
        io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse.Builder builder = io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse.builder()
            .id(ANSWER_ID)
            .model(answeredModel())
            .status(status)
            .usage(0, 0, 0);
        if (turn.content() != null) {
            builder.assistant(turn.content());
        }
        for (Turn.ToolCall call : turn.toolCalls()) {
            builder.toolCall(call.id(), call.name(), call.arguments() == null ? "{}" : call.arguments());
        }
        return builder.build();
    }

    private @Nullable String answeredModel() {
        LlmRequest request = originatingRequest.get();
        // Null when no canonical request is available, which leaves the model of the written
        // response null.
        return request == null ? null : request.model();
    }

    /** Nothing was generated: a well-formed answer, not a missing one. */
    private static Turn emptyTurn() {
        // An assistant turn with no content and no tool calls, which stopReason() reports as STOP.
        return new Turn(Role.ASSISTANT, null, null, null, List.of(), Map.of());
    }

    // ========================================
    // Delegates to the http response
    // ========================================

    @Override
    public Maybe<Buffer> body() {
        // These delegates bypass the frame state: reading body() or chunks() here neither sets
        // terminal nor marks the stream as read.
        return httpResponse.body();
    }

    @Override
    public Single<Buffer> bodyOrEmpty() {
        return httpResponse.bodyOrEmpty();
    }

    @Override
    public void body(Buffer content) {
        httpResponse.body(content);
    }

    @Override
    public Completable onBody(MaybeTransformer<Buffer, Buffer> onBody) {
        return httpResponse.onBody(onBody);
    }

    @Override
    public void chunks(Flowable<Buffer> chunks) {
        // Chunks set here can be overwritten by a later writeBack on a stream or a written answer,
        // both of which call chunks(...) themselves.
        httpResponse.chunks(chunks);
    }

    @Override
    public Flowable<Buffer> chunks() {
        return httpResponse.chunks();
    }

    @Override
    public Completable onChunks(FlowableTransformer<Buffer, Buffer> onChunks) {
        return httpResponse.onChunks(onChunks);
    }

    @Override
    public Completable end(HttpBaseExecutionContext ctx) {
        return httpResponse.end(ctx);
    }

    @Override
    public void contentLength(long contentLength) {
        httpResponse.contentLength(contentLength);
    }

    @Override
    public void registerBodyChangeListener(Consumer<Buffer> bodyListener) {
        httpResponse.registerBodyChangeListener(bodyListener);
    }

    @Override
    public HttpBaseResponse status(int status) {
        return httpResponse.status(status);
    }

    @Override
    public int status() {
        return httpResponse.status();
    }

    @Override
    public String reason() {
        return httpResponse.reason();
    }

    @Override
    public HttpBaseResponse reason(String reason) {
        return httpResponse.reason(reason);
    }

    @Override
    public HttpHeaders headers() {
        return httpResponse.headers();
    }

    @Override
    public HttpHeaders trailers() {
        return httpResponse.trailers();
    }

    @Override
    public boolean ended() {
        return httpResponse.ended();
    }

    @Override
    public boolean isStatus1xx() {
        return httpResponse.isStatus1xx();
    }

    @Override
    public boolean isStatus2xx() {
        return httpResponse.isStatus2xx();
    }

    @Override
    public boolean isStatus3xx() {
        return httpResponse.isStatus3xx();
    }

    @Override
    public boolean isStatus4xx() {
        return httpResponse.isStatus4xx();
    }

    @Override
    public boolean isStatus5xx() {
        return httpResponse.isStatus5xx();
    }
}
