/*
 * Adapts the shared pivot egress pipeline to clients speaking Anthropic's Messages format. The
 * overrides select the Anthropic format for the bridge and attach the thinking-signature graft and
 * tool-call locator used on the way out. They also shape keep-alive, stream-error and error-body
 * output to Anthropic's conventions.
 */
package com.mineza.entrypoint.llm_proxy.provider.anthropic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.ClientFormat;
import com.mineza.entrypoint.llm_proxy.PivotEgress;
import com.mineza.entrypoint.llm_proxy.StreamGraft;
import com.mineza.entrypoint.llm_proxy.ToolCallSites;

import io.gravitee.llmbridge4j.core.LlmBridge;

/**
 * Egress direction for an Anthropic client (Anthropic Messages API). Adds the Anthropic
 * {@code event:}/{@code data:} framing, the thinking-signature graft
 * ({@link AnthropicThinkingSignature}) and the Anthropic error envelope to the
 * {@link PivotEgress} pipeline.
 */
public class AnthropicPivotEgress extends PivotEgress {

    public AnthropicPivotEgress(LlmBridge bridge, ObjectMapper objectMapper) {
        super(bridge, objectMapper);
    }

    @Override
    public boolean supports(ClientFormat format) {
        return format == ClientFormat.ANTHROPIC;
    }

    @Override
    protected String clientFormatName() {
        return "Anthropic";
    }

    @Override
    protected String clientBridgeFormat() {
        return "anthropic";
    }

    @Override
    protected StreamGraft streamGraft() {
        // A new graft is built on each call because AnthropicThinkingSignature keeps per-stream
        // state in its pending signatures and open thinking blocks.
        return new AnthropicThinkingSignature(objectMapper);
    }

    @Override
    protected ToolCallSites toolCallSites() {
        return AnthropicToolCallSites.INSTANCE;
    }

    @Override
    protected String streamErrorEvent(String message) {
        // Prepends an SSE event line to the frame built by the parent, so the client sees an error
        // event type before its data.
        return "event: error\n" + super.streamErrorEvent(message);
    }

    /** Anthropic's heartbeat is a {@code ping} event. */
    @Override
    public String keepAliveFrame() {
        return "event: ping\ndata: {\"type\":\"ping\"}\n\n";
    }

    /** Anthropic error envelope: {@code {"type":"error","error":{"type":..,"message":..,"code":..}}}. */
    @Override
    public String errorBody(String message, String param, String type, String code) {
        ObjectNode error = JsonNodeFactory.instance.objectNode();
        error.put("type", type);
        error.put("message", message);
        // Jackson writes a null type, message or code as JSON null rather than leaving the field
        // out.
        error.put("code", code);
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("type", "error");
        body.set("error", error);
        return body.toString();
    }

}
