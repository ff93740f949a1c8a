package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.configuration.LLMProxyEntrypointConnectorConfiguration;
import com.mineza.entrypoint.llm_proxy.exception.MethodNotAllowedException;
import com.mineza.entrypoint.llm_proxy.exception.PathNotAllowedException;
import com.mineza.entrypoint.llm_proxy.utils.ZstdDecompressor;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.sync.HttpEntrypointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequestInspector;
import io.gravitee.gateway.reactive.core.context.HttpRequestInternal;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.Getter;

import org.slf4j.Logger;

public class LLMProxyEntrypointConnector extends HttpEntrypointSyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(LLMProxyEntrypointConnector.class);

    static final Set<ConnectorMode> SUPPORTED_MODES = Set.of(ConnectorMode.REQUEST_RESPONSE);
    static final ListenerType SUPPORTED_LISTENER_TYPE = ListenerType.HTTP;
    private static final String ENTRYPOINT_ID = "llm-proxy";
    private static final String INTERNAL_ERROR_KEY = "INTERNAL_ERROR";
    private static final String PATH_NOT_ALLOWED_KEY = "PATH_NOT_ALLOWED";
    private static final String METHOD_NOT_ALLOWED_KEY = "METHOD_NOT_ALLOWED";
    private static final String ATTR_MODEL = "llmproxy.model";
    private static final String ATTR_PREFIX = "gravitee.attribute.";
    private static final String ATTR_LLM_INSPECTOR = ATTR_PREFIX + "llm.inspector";
    private static final String FAIL_PARSE_BODY = "FAIL_PARSE_BODY";

    /**
     * Internal attribute set in {@link #handleRequest} so that {@link #handleResponse} knows
     * which client wire format was detected and whether denormalization is needed.
     */
    static final String ATTR_CLIENT_FORMAT = "llmproxy.client.format";

    /**
     * Internal attribute set in {@link #handleRequest} to propagate the normalized request path
     * (e.g. Gemini generateContent → chat completions path).
     */
    static final String ATTR_NORMALIZED_PATH = "llmproxy.normalized.path";

    /**
     * Internal attribute set in {@link #handleRequest} to expose the extracted Anthropic
     * pass-through fields to later processing.
     */
    public static final String ATTR_ANTHROPIC_PASSTHROUGH = "llmproxy.anthropic.passthrough";

    @Getter
    private final LLMProxyEntrypointConnectorConfiguration configuration;
    private final ObjectMapper objectMapper;
    private final LlmRequestInspector llmRequestInspector;

    public LLMProxyEntrypointConnector(
        LLMProxyEntrypointConnectorConfiguration configuration,
        ObjectMapper objectMapper,
        LlmRequestInspector llmRequestInspector
    ) {
        this.configuration = configuration;
        this.objectMapper = objectMapper;
        this.llmRequestInspector = llmRequestInspector;
    }

    @Override
    public String id() {
        return ENTRYPOINT_ID;
    }

    @Override
    public ListenerType supportedListenerType() {
        return SUPPORTED_LISTENER_TYPE;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return SUPPORTED_MODES;
    }

    @Override
    public ApiType supportedApi() {
        return ApiType.LLM_PROXY;
    }

    /**
     * Lowest possible criteria count; this entrypoint matches every request.
     */
    @Override
    public int matchCriteriaCount() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean matches(final HttpExecutionContext ctx) {
        return true;
    }

    @Override
    public Completable handleRequest(final HttpExecutionContext ctx) {
        return Completable
            .defer(() -> {
                String requestPath = extractRequestPath(ctx);

                // Without a path there is nothing to dispatch to.
                if (requestPath == null) {
                    return Completable.error(new PathNotAllowedException("empty path"));
                }

                final Optional<MediatedEndpoint> mediatedEndpoint = MediatedEndpoint.fromPath(requestPath);

                // Resolve the wire-format the client used; stored for use during response denormalization.
                // Unmediated paths get no client format and are left untouched.
                final ClientFormat clientFormat = mediatedEndpoint
                    .map(MediatedEndpoint::toClientFormat)
                    .orElse(null);

                ctx.setInternalAttribute(ATTR_CLIENT_FORMAT, clientFormat);

                if (mediatedEndpoint.isPresent()) {
                    final HttpMethod requestMethod = ctx.request().method();
                    if (!mediatedEndpoint.get().getMethods().contains(requestMethod)) {
                        return Completable.error(new MethodNotAllowedException(requestMethod.name()));
                    }

                    return switch (requestMethod) {
                        case POST, PUT -> mapPayloadOrPassthrough(mediatedEndpoint.get(), ctx);
                        default -> Completable.complete();
                    };
                }

                return Completable.complete();
            })
            .onErrorResumeNext(error ->
                switch (error) {
                    case PathNotAllowedException e -> ctx.interruptWith(
                        new ExecutionFailure(404)
                            .key(PATH_NOT_ALLOWED_KEY)
                            .message(errorMessage("Empty or invalid path.", "path", "invalid_path"))
                            .contentType("application/json")
                            .cause(e)
                    );
                    case MethodNotAllowedException e -> ctx.interruptWith(
                        new ExecutionFailure(405)
                            .key(METHOD_NOT_ALLOWED_KEY)
                            .message(errorMessage("Method not allowed on this path.", "method", "method_not_allowed"))
                            .contentType("application/json")
                            .cause(e)
                    );
                    // All unexpected internal errors need to be interrupted with something we can handle
                    default -> ctx.interruptWith(
                        new ExecutionFailure(500)
                            .key(INTERNAL_ERROR_KEY)
                            .message(errorMessage("Internal error", "unknown", "internal_error"))
                            .contentType("application/json")
                            .cause(error)
                    );
                }
            );
    }

    private String extractRequestPath(final HttpExecutionContext ctx) {
        if (ctx.request() == null) {
            return null;
        }
        return ctx.request().pathInfo() != null
            ? ctx.request().pathInfo()
            : ctx.request().path();
    }

    private Completable mapPayloadOrPassthrough(final MediatedEndpoint mediatedEndpoint, final HttpExecutionContext ctx) {
        return ctx.request().body()
            .flatMapCompletable(buffer -> {
                // If the client compressed the body (Content-Encoding: zstd), decompress it
                // before any JSON parsing. We replace ctx's body buffer with the decompressed
                // bytes so downstream normalization continues to work as if the body had been
                // sent uncompressed.
                buffer = decompressIfNeeded(ctx, buffer);

                final String requestBody = buffer.toString();

                if (requestBody == null || requestBody.trim().isEmpty()) {
                    return Completable.complete();
                }

                final JsonNode jsonNode;

                try {
                    jsonNode = objectMapper.readTree(requestBody);
                } catch (JsonProcessingException e) {
                    ctx.withLogger(log).debug("Request body is not valid JSON — forwarding as-is", e);
                    return Completable.complete();
                }

                // Expose the inspector to policies through an attribute.
                ctx.putAttribute(ATTR_LLM_INSPECTOR, llmRequestInspector);

                // First call with the body we already read, then register a listener so policy
                // body mutations re-trigger attribute updates.
                updateLlmAttributesFromBody(ctx).accept(buffer);
                ctx.request().registerBodyChangeListener(updateLlmAttributesFromBody(ctx));

                // llm.wire.format is taken from the resolved client format rather than from a
                // JSON body field.
                final ClientFormat wireFormat = mediatedEndpoint.toClientFormat();
                if (wireFormat != null) {
                    ctx.setAttribute("gravitee.attribute.llm.wire.format", wireFormat);

                    final LlmRequestInspector.KindSemantic kind = llmRequestInspector.kind(ctx, jsonNode);
                    if (kind != null) {
                        ctx.setAttribute("gravitee.attribute.llm.kind", kind.toString());
                    }
                }

                // Anthropic messages / count_tokens with a mappable body: normalize to the OpenAI pivot.
                final boolean isAnthropicBody =
                    MediatedEndpoint.ANTHROPIC_MESSAGES == mediatedEndpoint || MediatedEndpoint.ANTHROPIC_COUNT_TOKENS == mediatedEndpoint;
                if (isAnthropicBody) {
                    if (!AnthropicRequestNormalizer.canNormalize(jsonNode)) {
                        ctx.withLogger(log).debug("Anthropic body is not mappable to OpenAI pivot — forwarding as-is");
                        return Completable.complete();
                    }

                    // Capture pass-through fields before normalizing. Stored as internal
                    // attribute so it doesn't leak to policies.
                    final Map<String, JsonNode> passthroughFields = AnthropicRequestNormalizer.extractPassthroughFields(jsonNode);
                    if (!passthroughFields.isEmpty()) {
                        ctx.setInternalAttribute(ATTR_ANTHROPIC_PASSTHROUGH, passthroughFields);
                    }

                    final ObjectNode normalized = AnthropicRequestNormalizer.normalize(jsonNode, objectMapper);
                    final boolean isAnthropicStreaming =
                        mediatedEndpoint == MediatedEndpoint.ANTHROPIC_MESSAGES && normalized.path("stream").asBoolean();
                    final byte[] normalizedBytes = isAnthropicStreaming
                        ? updateUsageParams(normalized)
                        : objectMapper.writeValueAsBytes(normalized);

                    ctx.request().headers().set("Content-Length", Integer.toString(normalizedBytes.length));
                    ctx.request().body(Buffer.buffer(normalizedBytes));
                    // Path normalization: messages → chat completions path, count_tokens → /count_tokens
                    final String normalizedPath = (mediatedEndpoint == MediatedEndpoint.ANTHROPIC_MESSAGES)
                        ? MediatedEndpoint.CHAT_COMPLETIONS_PATH.getPath()
                        : "/count_tokens";
                    ctx.setInternalAttribute(ATTR_NORMALIZED_PATH, normalizedPath);

                    // Also update pathInfo on the request for consistency.
                    final HttpRequest request = ctx.request();
                    if (request instanceof HttpRequestInternal httpRequestInternal) {
                        httpRequestInternal.pathInfo(normalizedPath);
                    }

                    return Completable.complete();
                }

                // Gemini generateContent body: normalize to OpenAI pivot so the pipeline treats it
                // as an OpenAI request, then denormalize OpenAI->Gemini on the response side.
                final boolean isGeminiBody = MediatedEndpoint.GEMINI_GENERATE_CONTENT == mediatedEndpoint;
                if (isGeminiBody) {
                    if (!GeminiRequestNormalizer.canNormalize(jsonNode)) {
                        ctx.withLogger(log).debug("Gemini body is not mappable to OpenAI pivot — forwarding as-is");
                        return Completable.complete();
                    }

                    // The normalizer also receives the request path.
                    final String requestPath = extractRequestPath(ctx);
                    final ObjectNode normalized = GeminiRequestNormalizer.normalize(jsonNode, requestPath, objectMapper);
                    final byte[] normalizedBytes = objectMapper.writeValueAsBytes(normalized);
                    ctx.request().headers().set("Content-Length", Integer.toString(normalizedBytes.length));
                    ctx.request().body(Buffer.buffer(normalizedBytes));

                    // Path normalization: Gemini generateContent → chat completions path
                    final String normalizedPath = MediatedEndpoint.CHAT_COMPLETIONS_PATH.getPath();
                    ctx.setInternalAttribute(ATTR_NORMALIZED_PATH, normalizedPath);

                    // Also update pathInfo on the request for consistency.
                    final HttpRequest request = ctx.request();
                    if (request instanceof HttpRequestInternal httpRequestInternal) {
                        httpRequestInternal.pathInfo(normalizedPath);
                    }

                    return Completable.complete();
                }

                // Chat completions with stream:true: pin include_usage to the configured value.
                if (MediatedEndpoint.CHAT_COMPLETIONS_PATH == mediatedEndpoint && jsonNode.at("/stream").asBoolean()) {
                    final byte[] serializedPayload = updateUsageParams(jsonNode);
                    ctx.request().headers().set("Content-Length", Integer.toString(serializedPayload.length));
                    ctx.request().body(Buffer.buffer(serializedPayload));
                }

                // Responses with previous_response_id: the proxy is stateless, so the field is
                // stripped with a warning.
                if (MediatedEndpoint.RESPONSES_PATH == mediatedEndpoint && jsonNode instanceof ObjectNode objectBody) {
                    if (ResponsesDenormalizer.stripPreviousResponseId(objectBody)) {
                        ctx.withLogger(log).warn("Stripped previous_response_id from Responses request — proxy is stateless");
                        final byte[] strippedBytes = objectMapper.writeValueAsBytes(objectBody);
                        ctx.request().headers().set("Content-Length", Integer.toString(strippedBytes.length));
                        ctx.request().body(Buffer.buffer(strippedBytes));
                    }
                }

                return Completable.complete();
            });
    }

    /**
     * Rebuild the streaming-usage block on a payload, keeping unrelated fields inside
     * {@code stream_options} when the client set them.
     */
    private byte[] updateUsageParams(final JsonNode jsonNode) throws JsonProcessingException {
        final ObjectNode streamOptions =
            jsonNode.at("/stream_options") instanceof ObjectNode existingOptions && !existingOptions.isMissingNode()
                ? existingOptions
                : objectMapper.createObjectNode();
        streamOptions.put("include_usage", configuration.getEnforceUsage());
        final ObjectNode objectNode = jsonNode instanceof ObjectNode rootObject ? rootObject : jsonNode.deepCopy();
        objectNode.replace("stream_options", streamOptions);
        return objectMapper.writeValueAsBytes(objectNode);
    }

    @Override
    public Completable handleResponse(final HttpExecutionContext ctx) {
        return Completable.defer(() -> {
            // Add token usage headers when configured
            if (configuration.isInjectTokenHeaders()) {
                injectMetadataHeaders(ctx);
            }

            // Denormalize OpenAI pivot back to the client's wire format if needed.
            final ClientFormat clientFormat = ctx.getInternalAttribute(ATTR_CLIENT_FORMAT);
            return denormalize(clientFormat, ctx);
        });
    }

    /**
     * Denormalize the response body from OpenAI pivot back to the client's wire format.
     */
    private Completable denormalize(final ClientFormat format, final HttpExecutionContext ctx) {
        return switch (format) {
            case null -> Completable.complete();
            case OPEN_AI_CHAT -> Completable.complete();
            case OPEN_AI_RESPONSES -> denormalizeResponsesResponse(ctx);
            case OPEN_AI_EMBEDDINGS -> Completable.complete();
            case ANTHROPIC -> denormalizeAnthropicResponse(ctx);
            case GEMINI_NATIVE -> denormalizeGeminiResponse(ctx);
        };
    }

    /**
     * Denormalize Anthropic responses from OpenAI pivot back to Anthropic wire format.
     * Detects streaming via Content-Type: text/event-stream, applies streaming denormalizer if true,
     * otherwise applies standard denormalization.
     */
    private Completable denormalizeAnthropicResponse(final HttpExecutionContext ctx) {
        final HttpHeaders headers = ctx.response().headers();
        final String contentType = headers != null ? headers.get("Content-Type") : null;
        final boolean isStreaming = contentType != null && contentType.startsWith("text/event-stream");

        if (isStreaming) {
            // Streaming path: use RxJava chunk transformation
            final Flowable<Buffer> transformed = AnthropicStreamingDenormalizer.denormalizeStream(
                ctx.response().chunks(),
                objectMapper,
                ctx
            );
            ctx.response().chunks(transformed);
            return Completable.complete();
        }

        // Non-streaming path: body transformation
        return ctx
            .response()
            .onBody(buffer ->
                buffer
                    .defaultIfEmpty(Buffer.buffer())
                    .flatMapMaybe(payload -> {
                        try {
                            final JsonNode responseJson = objectMapper.readTree(payload.getBytes());
                            // Only denormalize when the body is a real OpenAI-pivot response.
                            // Error envelopes or any non-pivot JSON pass through unchanged, so
                            // the client sees the real upstream body.
                            if ("chat.completion".equals(responseJson.path("object").asText())) {
                                final ObjectNode anthropicResponse = AnthropicResponseDenormalizer.denormalizeDirect(
                                    responseJson,
                                    objectMapper
                                );
                                final byte[] denormalized = objectMapper.writeValueAsBytes(anthropicResponse);
                                ctx.response().contentLength(denormalized.length);
                                return Maybe.just(Buffer.buffer(denormalized));
                            }
                        } catch (IOException e) {
                            ctx.withLogger(log).debug("Failed to denormalize Anthropic response, passing through", e);
                        }
                        return Maybe.just(payload);
                    })
            );
    }

    /**
     * Denormalize Responses API responses from OpenAI pivot back to Responses wire format.
     * Also injects X-LLM-Proxy-Stateless: true header to signal state is not preserved.
     */
    private Completable denormalizeResponsesResponse(final HttpExecutionContext ctx) {
        // Inject stateless header to signal that the proxy does not preserve conversation state
        ctx.response().headers().set("X-LLM-Proxy-Stateless", "true");

        return ctx
            .response()
            .onBody(buffer ->
                buffer
                    .defaultIfEmpty(Buffer.buffer())
                    .flatMapMaybe(payload -> {
                        try {
                            final JsonNode responseJson = objectMapper.readTree(payload.getBytes());
                            // Only denormalize when the body is a real OpenAI-pivot response.
                            // Error envelopes / non-pivot bodies pass through unchanged.
                            if ("chat.completion".equals(responseJson.path("object").asText())) {
                                final ObjectNode responsesShape = ResponsesDenormalizer.denormalizeDirect(responseJson, objectMapper);
                                final byte[] denormalized = objectMapper.writeValueAsBytes(responsesShape);
                                ctx.response().contentLength(denormalized.length);
                                return Maybe.just(Buffer.buffer(denormalized));
                            }
                        } catch (IOException e) {
                            ctx.withLogger(log).debug("Failed to denormalize Responses response, passing through", e);
                        }
                        return Maybe.just(payload);
                    })
            );
    }

    /**
     * Denormalize Gemini responses from OpenAI pivot back to Gemini wire format.
     */
    private Completable denormalizeGeminiResponse(final HttpExecutionContext ctx) {
        return ctx
            .response()
            .onBody(buffer ->
                buffer
                    .defaultIfEmpty(Buffer.buffer())
                    .flatMapMaybe(payload -> {
                        try {
                            final JsonNode responseJson = objectMapper.readTree(payload.getBytes());
                            // Only denormalize when the body is a real OpenAI-pivot response.
                            // Error envelopes / non-pivot bodies pass through unchanged.
                            if ("chat.completion".equals(responseJson.path("object").asText())) {
                                final ObjectNode geminiResponse = GeminiResponseDenormalizer.denormalizeDirect(
                                    responseJson,
                                    objectMapper
                                );
                                final byte[] denormalized = objectMapper.writeValueAsBytes(geminiResponse);
                                ctx.response().contentLength(denormalized.length);
                                return Maybe.just(Buffer.buffer(denormalized));
                            }
                        } catch (IOException e) {
                            ctx.withLogger(log).debug("Failed to denormalize Gemini response, passing through", e);
                        }
                        return Maybe.just(payload);
                    })
            );
    }

    /**
     * Inject token usage, model and dropped parameters as response headers for client visibility.
     */
    private void injectMetadataHeaders(final HttpExecutionContext ctx) {
        final HttpHeaders headers = ctx.response().headers();

        final Object tokensSent = ctx.getAttribute("llmproxy.usage.sent.token");
        if (tokensSent != null) {
            headers.set("X-LLM-Proxy-Tokens-Sent", String.valueOf(tokensSent));
        }

        final Object tokensReceived = ctx.getAttribute("llmproxy.usage.received.token");
        if (tokensReceived != null) {
            headers.set("X-LLM-Proxy-Tokens-Received", String.valueOf(tokensReceived));
        }

        final Object model = ctx.getAttribute(ATTR_MODEL);
        if (model != null) {
            headers.set("X-LLM-Proxy-Model", String.valueOf(model));
        }

        final Object droppedRaw = ctx.getAttribute("llmproxy.dropped.parameters");
        if (droppedRaw instanceof List<?> droppedList && !droppedList.isEmpty()) {
            final List<String> dropped = droppedList
                .stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .toList();
            if (!dropped.isEmpty()) {
                headers.set("X-LLM-Proxy-Dropped-Parameters", String.join(", ", dropped));
            }
        }
    }

    private static String errorMessage(final String message, final String param, final String code) {
        return """
        {
          "error": {
            "message": "%s",
            "type": "invalid_request_error",
            "param": "%s",
            "code": "%s"
          }
        }
        """.formatted(message, param, code);
    }

    /**
     * If the request body is Content-Encoded with a compression algorithm our normalizers
     * can read (currently zstd), decompress it and replace ctx's body. Otherwise return
     * the buffer unchanged.
     *
     * <p><b>Failure is non-fatal:</b> on malformed input we log at DEBUG and fall back to
     * forwarding raw bytes. We never reject the request over compression.
     */
    private Buffer decompressIfNeeded(final HttpExecutionContext ctx, final Buffer buffer) {
        final HttpHeaders headers = ctx.request().headers();
        final String contentEncoding = headers != null ? headers.get("Content-Encoding") : null;
        // Only zstd is handled.
        if (contentEncoding == null || contentEncoding.isEmpty()) {
            return buffer;
        }
        if ("zstd".equalsIgnoreCase(contentEncoding)) {
            try {
                // Streamed, so memory follows the bytes actually produced, not the frame's declared
                // size, and a frame without a content size decompresses whatever its ratio.
                final Buffer decompressedBuffer = new ZstdDecompressor(Integer.MAX_VALUE).decompress(buffer);

                // Replace body on ctx so downstream reads see plain JSON.
                ctx.request().body(decompressedBuffer);
                // Update Content-Length to the decompressed size so HTTP framing stays consistent.
                ctx.request().headers().set("Content-Length", Integer.toString(decompressedBuffer.length()));
                // Strip Content-Encoding — body is now plain. Forwarding the original header would
                // make the upstream think it's still zstd.
                ctx.request().headers().remove("Content-Encoding");

                ctx.withLogger(log).debug("Decompressed zstd request body: {} -> {} bytes", buffer.length(), decompressedBuffer.length());
                return decompressedBuffer;
            } catch (Exception e) {
                ctx.withLogger(log).debug("Failed to decompress zstd-encoded body — forwarding as-is", e);
                return buffer;
            }
        }
        // Unknown / unsupported encoding — pass through.
        return buffer;
    }

    private Consumer<Buffer> updateLlmAttributesFromBody(final HttpExecutionContext ctx) {
        return buffer -> {
            final Optional<ClientFormat> clientFormat = MediatedEndpoint.fromPath(ctx.request().pathInfo()).map(MediatedEndpoint::toClientFormat);
            if (clientFormat.isPresent()) {
                try {
                    ctx.putAttribute("gravitee.attribute.llm.wire.format", clientFormat.get());

                    final JsonNode jsonNode = objectMapper.readTree(buffer.getBytes());
                    final LlmRequestInspector.KindSemantic kind = llmRequestInspector.kind(ctx, jsonNode);
                    if (kind != null) {
                        ctx.putAttribute("gravitee.attribute.llm.kind", kind.toString());
                    }

                    final Optional<String> modelNameOpt = llmRequestInspector.model(ctx, jsonNode);
                    if (modelNameOpt.filter(Predicate.not(String::isBlank)).isPresent()) {
                        final String modelName = modelNameOpt.get();
                        final int index = modelName.indexOf(":");
                        if (index > 0) {
                            // "endpoint:model" form: the prefix (with its colon) selects the endpoint.
                            ctx.putAttribute("gravitee.attribute.request.endpoint", modelName.substring(0, index + 1));
                            final String model = modelName.substring(index + 1);
                            ctx.putAttribute(ATTR_MODEL, model);
                        } else {
                            ctx.putAttribute(ATTR_MODEL, modelName);
                        }
                    }
                } catch (IOException e) {
                    ctx.warnWith(new ExecutionWarn(FAIL_PARSE_BODY).cause(e).message("Fail to parse request body"));
                }
            }
        };
    }
}
