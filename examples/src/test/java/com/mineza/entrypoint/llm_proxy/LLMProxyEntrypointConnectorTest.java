/*
 * Drives LLMProxyEntrypointConnector through handleRequest and handleResponse on example contexts
 * and checks what it forwards and what it returns. Each request runs through handleRequest at
 * once, so assertions then see the rewritten path and body. respond then plays the upstream by
 * setting a JSON reply and running handleResponse. The connector is built per test instance with
 * enforceUsage and injectTokenHeaders on. Covered cases include ANTHROPIC and GEMINI requests
 * mediated to chat completions, the responses endpoint, zstd bodies, the LLM attributes and the
 * token headers.
 */
package com.mineza.entrypoint.llm_proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdOutputStream;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.llm_proxy.llminspector.LlmRequestInspectors;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.reactivex.rxjava3.core.Flowable;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LLMProxyEntrypointConnectorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A non-streamed chat completion with usage, used as the upstream reply; each mediated
     * response is expected to carry its content text, Paris.
     */
    private static final String CHAT_COMPLETION = """
        {"id": "c1", "object": "chat.completion", "model": "m",
         "choices": [{"message": {"role": "assistant", "content": "Paris"}, "finish_reason": "stop"}],
         "usage": {"prompt_tokens": 3, "completion_tokens": 1}}""";

    /**
     * The deployment context is null; the JSON turns on enforceUsage and injectTokenHeaders, which
     * the token header test relies on.
     */
    private final LLMProxyEntrypointConnector connector = new LLMProxyEntrypointConnectorFactory(new PluginConfigurationHelper(null, MAPPER))
        .createConnector(null, "{\"enforceUsage\": true, \"injectTokenHeaders\": true}");

    /**
     * A null body leaves the request without a buffer; blockingAwait runs handleRequest to
     * completion, so an interruption is thrown out of this method.
     */
    private DefaultExecutionContext request(HttpMethod method, String path, String body, Map<String, String> headers) {
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(method, "/", path, headers, body == null ? null : Buffer.buffer(body)));
        connector.handleRequest(ctx).blockingAwait();
        return ctx;
    }

    private DefaultExecutionContext post(String path, String body) {
        return request(HttpMethod.POST, path, body, Map.of());
    }

    /**
     * Reads the request body after handleRequest, that is, the body the connector forwards
     * upstream.
     */
    private static JsonNode forwardedBody(DefaultExecutionContext ctx) throws Exception {
        return MAPPER.readTree(ctx.request().bodyOrEmpty().blockingGet().getBytes());
    }

    /**
     * Plays the upstream with a JSON reply, unlike the event-stream case in the ANTHROPIC test,
     * then parses the body the client would receive after handleResponse.
     */
    private JsonNode respond(DefaultExecutionContext ctx, String upstreamBody) throws Exception {
        ctx.response().headers().set("Content-Type", "application/json");
        ctx.response().body(Buffer.buffer(upstreamBody));
        connector.handleResponse(ctx).blockingAwait();
        return MAPPER.readTree(ctx.response().bodyOrEmpty().blockingGet().getBytes());
    }

    /**
     * Asserts that the call is interrupted with the given failure key and returns the status code
     * for the caller to check.
     */
    private static int interruption(Runnable call, String key) {
        var failure = assertThrows(InterruptionFailureException.class, call::run).getExecutionFailure();
        assertEquals(key, failure.key());
        return failure.statusCode();
    }

    @Test
    void rejectsMissingPathAndWrongMethodAndPassesOtherPaths() {
        // A request with no path is rejected with 404 PATH_NOT_ALLOWED, and a GET on chat
        // completions with 405 METHOD_NOT_ALLOWED.
        assertEquals(404, interruption(() -> request(HttpMethod.POST, null, "{}", Map.of()), "PATH_NOT_ALLOWED"));
        assertEquals(405, interruption(() -> request(HttpMethod.GET, "/chat/completions", null, Map.of()), "METHOD_NOT_ALLOWED"));
        // A path the connector does not mediate passes through with its path and body unchanged.
        DefaultExecutionContext other = post("/other", "{\"model\": \"m\"}");
        assertEquals("/other", other.request().pathInfo());
        assertEquals("{\"model\": \"m\"}", other.request().bodyOrEmpty().blockingGet().toString());
    }

    @Test
    void mediatesAnthropicMessagesBothWays() throws Exception {
        // max_tokens becomes max_completion_tokens, and a streamed request gets
        // stream_options.include_usage set to true; fields with no chat counterpart, such as
        // metadata, are kept in the passthrough attribute, while translated ones, such as
        // messages, are not.
        DefaultExecutionContext ctx = post("/v1/messages", """
            {"model": "m", "max_tokens": 9, "stream": true, "metadata": {"u": 1}, "messages": [{"role": "user", "content": "hi"}]}""");
        assertEquals("/chat/completions", ctx.request().pathInfo());
        JsonNode forwarded = forwardedBody(ctx);
        assertEquals(9, forwarded.path("max_completion_tokens").asInt());
        assertTrue(forwarded.at("/stream_options/include_usage").asBoolean());
        Map<String, JsonNode> passthrough = ctx.getInternalAttribute(LLMProxyEntrypointConnector.ATTR_ANTHROPIC_PASSTHROUGH);
        assertEquals(1, passthrough.get("metadata").path("u").asInt());
        assertFalse(passthrough.containsKey("messages"));

        // The upstream answers with chat completion SSE chunks ending in [DONE]; handleResponse
        // rewrites them into ANTHROPIC stream events, from message_start through a text_delta to
        // message_stop.
        ctx.response().headers().set("Content-Type", "text/event-stream");
        ctx.response().chunks(Flowable.just(
            Buffer.buffer("data: {\"id\":\"c2\",\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hi\"},\"finish_reason\":\"stop\"}]}\n\n"),
            Buffer.buffer("data: [DONE]\n\n")));
        connector.handleResponse(ctx).blockingAwait();
        String events = String.join("", ctx.response().chunks().map(Buffer::toString).toList().blockingGet());
        assertTrue(events.contains("event: message_start"));
        assertTrue(events.contains("\"text_delta\",\"text\":\"Hi\""));
        assertTrue(events.contains("event: message_stop"));

        // A count_tokens request answered with a chat completion also comes back as a message
        // whose first content block holds the text.
        JsonNode message = respond(post("/v1/messages/count_tokens", "{\"model\": \"m\", \"messages\": []}"), CHAT_COMPLETION);
        assertEquals("message", message.path("type").asText());
        assertEquals("Paris", message.at("/content/0/text").asText());

        // An upstream error body is passed back unchanged rather than translated.
        DefaultExecutionContext failed = post("/v1/messages", "{\"model\": \"m\", \"messages\": []}");
        assertEquals("{\"error\":{\"message\":\"boom\"}}", respond(failed, "{\"error\":{\"message\":\"boom\"}}").toString());
    }

    @Test
    void mediatesGeminiGenerateContent() throws Exception {
        // The model is taken from the path, so the forwarded chat body names g1, and the reply
        // text lands in the first part of the first candidate.
        DefaultExecutionContext ctx = post("/v1beta/models/g1:generateContent", "{\"contents\": [{\"parts\": [{\"text\": \"hi\"}]}]}");
        assertEquals("/chat/completions", ctx.request().pathInfo());
        assertEquals("g1", forwardedBody(ctx).path("model").asText());
        assertEquals("Paris", respond(ctx, CHAT_COMPLETION).at("/candidates/0/content/parts/0/text").asText());
    }

    @Test
    void pinsIncludeUsageOnStreamedChatKeepingOtherStreamOptions() throws Exception {
        // A client asking for include_usage false still has true forwarded, and other
        // stream_options keys, such as x, are kept.
        JsonNode forwarded = forwardedBody(post("/chat/completions",
            "{\"model\": \"m\", \"stream\": true, \"stream_options\": {\"include_usage\": false, \"x\": 1}, \"messages\": []}"));
        assertTrue(forwarded.at("/stream_options/include_usage").asBoolean());
        assertEquals(1, forwarded.at("/stream_options/x").asInt());
    }

    @Test
    void mediatesResponsesStatelessly() throws Exception {
        // previous_response_id is stripped before forwarding, the chat reply is mapped to the
        // responses output shape, and the X-LLM-Proxy-Stateless header marks the answer.
        DefaultExecutionContext ctx = post("/responses", "{\"model\": \"m\", \"input\": \"hi\", \"previous_response_id\": \"r1\"}");
        assertFalse(forwardedBody(ctx).has("previous_response_id"));
        assertEquals("Paris", respond(ctx, CHAT_COMPLETION).at("/output/0/content/0/text").asText());
        assertEquals("true", ctx.response().headers().get("X-LLM-Proxy-Stateless"));
    }

    @Test
    void decompressesZstdBodies() throws Exception {
        // A one-shot zstd frame; after handleRequest the Content-Encoding header is gone, and the
        // include_usage check shows the forwarded body was decompressed and parsed.
        byte[] compressed = Zstd.compress("{\"model\": \"m\", \"stream\": true, \"messages\": []}".getBytes());
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/", "/chat/completions",
            Map.of("Content-Encoding", "zstd"), Buffer.buffer(compressed)));
        connector.handleRequest(ctx).blockingAwait();
        assertNull(ctx.request().headers().get("Content-Encoding"));
        assertTrue(forwardedBody(ctx).at("/stream_options/include_usage").asBoolean());

        // Streamed frames carry no content size; this one decompresses to far more than ten times its size.
        var streamed = new ByteArrayOutputStream();
        // The try block closes the stream, so the frame is complete before its bytes are taken;
        // the 5000-character content must come back whole after forwarding.
        try (var out = new ZstdOutputStream(streamed)) {
            out.write(("{\"model\": \"m\", \"messages\": [{\"role\": \"user\", \"content\": \"" + "a".repeat(5000) + "\"}]}").getBytes());
        }
        ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/", "/chat/completions",
            Map.of("Content-Encoding", "zstd"), Buffer.buffer(streamed.toByteArray())));
        connector.handleRequest(ctx).blockingAwait();
        assertEquals(5000, forwardedBody(ctx).at("/messages/0/content").asText().length());
    }

    @Test
    void setsLlmAttributesAndRecomputesThemWhenTheBodyChanges() {
        // The model value is split at the colon: the part after it becomes llmproxy.model, and the
        // prefix with the colon becomes the endpoint attribute; a tool-role message sets the kind
        // to TOOL_CALL.
        DefaultExecutionContext ctx = post("/chat/completions", "{\"model\": \"azure:gpt-4o\", \"messages\": [{\"role\": \"tool\", \"content\": \"42\"}]}");
        assertEquals(ClientFormat.OPEN_AI_CHAT, ctx.getAttribute(LlmRequestInspectors.ATTR_WIRE_FORMAT));
        assertEquals("TOOL_CALL", ctx.getAttribute(LlmRequestInspectors.ATTR_KIND));
        assertInstanceOf(LlmRequestInspectors.class, ctx.getAttribute("gravitee.attribute.llm.inspector"));
        assertEquals("gpt-4o", ctx.getAttribute("llmproxy.model"));
        assertEquals("azure:", ctx.getAttribute("gravitee.attribute.request.endpoint"));

        // Replacing the body after handleRequest updates model and kind with no further connector
        // call.
        ctx.request().body(Buffer.buffer("{\"model\": \"small\", \"messages\": [{\"role\": \"user\", \"content\": \"hi\"}]}"));
        assertEquals("small", ctx.getAttribute("llmproxy.model"));
        assertEquals("PROMPT", ctx.getAttribute(LlmRequestInspectors.ATTR_KIND));
    }

    @Test
    void injectsTokenHeadersFromAttributes() throws Exception {
        DefaultExecutionContext ctx = post("/chat/completions", "{\"model\": \"m\", \"messages\": []}");
        // The usage and dropped-parameter attributes are set directly before the response; the
        // headers echo them, with the list joined by a comma and a space, and the model header
        // repeats the request's model.
        ctx.setAttribute("llmproxy.usage.sent.token", 3);
        ctx.setAttribute("llmproxy.usage.received.token", 1);
        ctx.setAttribute("llmproxy.dropped.parameters", List.of("seed", "logprobs"));
        respond(ctx, CHAT_COMPLETION);
        assertEquals("3", ctx.response().headers().get("X-LLM-Proxy-Tokens-Sent"));
        assertEquals("1", ctx.response().headers().get("X-LLM-Proxy-Tokens-Received"));
        assertEquals("m", ctx.response().headers().get("X-LLM-Proxy-Model"));
        assertEquals("seed, logprobs", ctx.response().headers().get("X-LLM-Proxy-Dropped-Parameters"));
    }
}
