/*
 * Stand-in for the gateway API: no published version of it holds this type. It declares only the
 * members that the plug-ins call or implement.
 */
package io.gravitee.gateway.reactive.api.context.llm;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpBaseExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;
import java.util.Optional;

/**
 * Reads what policies need to know of an LLM request: its kind, prompt, model and whether it
 * streams.
 */
public interface LlmRequestInspector {

    KindSemantic kind(HttpBaseExecutionContext context, JsonNode body);

    Maybe<List<String>> prompt(HttpBaseExecutionContext context, PromptQuery query, Buffer body);

    Optional<String> model(HttpBaseExecutionContext context, JsonNode body);

    boolean isStream(HttpBaseExecutionContext context, Buffer body);

    /** What a request asks of the model. */
    enum KindSemantic {
        PROMPT,
        TOOL_CALL,
        EMBEDDINGS
    }

    /** Which texts of a request make its prompt. */
    enum PromptQuery {
        /** The texts of the user's messages. */
        USER_MESSAGES
    }
}
