/*
 * Kinds of LLM exchange, with the attribute name under which one is stored.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import io.gravitee.gateway.reactive.api.context.llm.Role;
import io.gravitee.gateway.reactive.api.context.llm.Turn;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** Kind of an LLM exchange, exposed as an attribute value. */
@NullMarked
public enum LlmKind {
    PROMPT,
    TOOL_CALL,
    EMBEDDINGS;

    /** Attribute holding the LLM kind. */
    public static final String ATTRIBUTE = "gravitee.attribute.llm.kind";

    /**
     * Returns TOOL_CALL as soon as any turn has the TOOL role, and PROMPT otherwise; this method
     * never returns EMBEDDINGS.
     */
    public static LlmKind of(List<Turn> messages) {
        return messages.stream().anyMatch(message -> Role.TOOL.equals(message.role())) ? TOOL_CALL : PROMPT;
    }
}
