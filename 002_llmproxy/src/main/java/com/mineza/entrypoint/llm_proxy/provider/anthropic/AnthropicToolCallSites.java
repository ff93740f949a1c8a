/*
 * Finds Anthropic tool_use blocks in a full Messages response body and in streamed
 * content_block_start frames, and reads a tool call's name. It returns the live JSON nodes, so
 * callers see and edit the objects inside the body or frame.
 */
package com.mineza.entrypoint.llm_proxy.provider.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.ToolCallSites;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Anthropic's tool calls: Messages-body {@code tool_use} blocks and the
 * {@code tool_use} content blocks opening a stream. Names are top-level.
 */
public final class AnthropicToolCallSites implements ToolCallSites {

    /**
     * Holds no state, so one shared instance serves every stream.
     */
    public static final ToolCallSites INSTANCE = new AnthropicToolCallSites();

    private static final String TOOL_USE = "tool_use";

    private AnthropicToolCallSites() {
    }

    @Override
    public List<ObjectNode> inBody(JsonNode body) {
        List<ObjectNode> toolCalls = new ArrayList<>();
        // A body without content iterates as empty, giving an empty list.
        for (JsonNode block : body.path("content")) {
            if (block instanceof ObjectNode obj && TOOL_USE.equals(obj.path("type").asText())) {
                toolCalls.add(obj);
            }
        }
        return toolCalls;
    }

    @Override
    public List<ObjectNode> inFrame(JsonNode frame) {
        if (!"content_block_start".equals(frame.path("type").asText())) {
            return List.of();
        }
        JsonNode block = frame.path("content_block");
        return block instanceof ObjectNode obj && TOOL_USE.equals(obj.path("type").asText()) ? List.of(obj) : List.of();
    }

    @Override
    public @Nullable String nameOf(ObjectNode toolCall) {
        // Null both when name is absent and when it is JSON null.
        return toolCall.hasNonNull("name") ? toolCall.path("name").asText() : null;
    }
}
