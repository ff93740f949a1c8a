/*
 * Lets an egress point at the tool-call objects inside its client bodies and frames and name their
 * functions. Every method defaults to finding nothing.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The recognition of an egress client's tool-call wire shapes: finds the tool
 * calls in already-decoded client bodies and frames, so a shape lives in one
 * declared place.
 */
public interface ToolCallSites {

    /**
     * Finds no tool calls anywhere and knows no function names.
     */
    ToolCallSites NONE = new ToolCallSites() {};

    /**
     * Returns the tool-call objects in a whole response body; inFrame does the same for one
     * streamed frame.
     */
    default List<ObjectNode> inBody(final JsonNode clientBody) {
        return List.of();
    }

    default List<ObjectNode> inFrame(final JsonNode clientFrame) {
        return List.of();
    }

    /**
     * Names the function a client wire call carries.
     *
     * @param toolCall the client wire shape of a tool call
     *
     * @return the function name, or {@code null} when unknown
     */
    default @Nullable String nameOf(final ObjectNode toolCall) {
        return null;
    }
}
