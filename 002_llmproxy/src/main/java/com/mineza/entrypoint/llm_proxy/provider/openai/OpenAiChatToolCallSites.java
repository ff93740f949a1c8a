/*
 * Locates tool-call objects in Chat Completions JSON for the shared tool-call code. Whole bodies
 * keep them under choices[].message.tool_calls, streamed frames under choices[].delta.tool_calls,
 * and a call's name comes from function.name.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.ToolCallSites;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Where a Chat Completions response nests its tool calls, per direction. */
public final class OpenAiChatToolCallSites implements ToolCallSites {

    /**
     * The sites are stateless, so this one shared instance serves every caller.
     */
    public static final ToolCallSites INSTANCE = new OpenAiChatToolCallSites();

    private OpenAiChatToolCallSites() {}

    @Override
    public List<ObjectNode> inBody(JsonNode clientBody) {
        return toolCallsUnder(clientBody, "message");
    }

    @Override
    public List<ObjectNode> inFrame(JsonNode clientFrame) {
        return toolCallsUnder(clientFrame, "delta");
    }

    @Override
    @Nullable
    public String nameOf(ObjectNode toolCall) {
        JsonNode name = toolCall.path("function").path("name");
        // A missing or non-text name gives null, and the packing code then leaves that call's id
        // alone.
        return name.isTextual() ? name.asText() : null;
    }

    /**
     * path() gives a missing node for an absent key, and iterating it yields nothing, so a body
     * without choices or tool_calls gives an empty list. Non-object entries are dropped. The nodes
     * are returned by reference, so callers edit the body in place.
     */
    private static List<ObjectNode> toolCallsUnder(JsonNode body, String holder) {
        List<ObjectNode> toolCalls = new ArrayList<>();
        for (JsonNode choice : body.path("choices")) {
            for (JsonNode toolCall : choice.path(holder).path("tool_calls")) {
                if (toolCall instanceof ObjectNode node) {
                    toolCalls.add(node);
                }
            }
        }
        return toolCalls;
    }
}
