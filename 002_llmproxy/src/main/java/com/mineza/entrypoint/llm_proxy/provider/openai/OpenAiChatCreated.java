/*
 * Adds a created timestamp at a fixed field position, shared by the whole-body and streamed-chunk
 * paths of chat completions.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Fills in the client-facing chat-completion {@code created} timestamp when a body lacks it.
 */
final class OpenAiChatCreated {

    private OpenAiChatCreated() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Sets {@code created} on a body of the given {@code object} type that lacks it, leaving every
     * other shape untouched. The timestamp is placed right after {@code "object"}; a body that
     * already has {@code created} is returned as-is.
     */
    static JsonNode stampIfMissing(JsonNode body, String object, long created, ObjectMapper objectMapper) {
        if (!(body instanceof ObjectNode node)) {
            return body;
        }
        // A body whose object field is absent or holds another type, or that already has created,
        // is returned unchanged.
        if (!object.equals(node.path("object").asText()) || node.has("created")) {
            return body;
        }
        // A new node is built instead of writing into node, because put would append created at
        // the end. Copying fields in order and inserting right after object places it there.
        // Example: {id, object, model} becomes {id, object, created, model}.
        ObjectNode stamped = objectMapper.createObjectNode();
        node
            .properties()
            .forEach(field -> {
                stamped.set(field.getKey(), field.getValue());
                if ("object".equals(field.getKey())) {
                    stamped.put("created", created);
                }
            });
        return stamped;
    }
}
