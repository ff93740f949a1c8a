/*
 * Inspects the request of one client format for LlmRequestInspectors: the model through
 * RequestedModel, the kind, whether it streams, and the texts of the user's messages. The body is
 * read in any of the mediated shapes, because a policy may hand it back in the normalized OpenAI
 * shape while the format attribute still names the client's own.
 */
package com.mineza.entrypoint.llm_proxy.llminspector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.ClientFormat;
import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.llmcontext.RequestedModel;
import com.mineza.entrypoint.llm_proxy.provider.gemini.GeminiModelPath;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpBaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequestInspector;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientFormatInspector implements LlmRequestInspector {

    /**
     * Set per inspector by the factory. Only the embeddings kind and Gemini native path streaming
     * depend on it; the body reading below ignores it.
     */
    private final ClientFormat format;
    private final ObjectMapper objectMapper;

    @Override
    public KindSemantic kind(HttpBaseExecutionContext context, JsonNode body) {
        if (format == ClientFormat.OPEN_AI_EMBEDDINGS) {
            return KindSemantic.EMBEDDINGS;
        }
        // As LlmKind.of states it: a request that carries a tool's result is a tool call.
        return carriesToolResult(body) ? KindSemantic.TOOL_CALL : KindSemantic.PROMPT;
    }

    @Override
    public Maybe<List<String>> prompt(HttpBaseExecutionContext context, PromptQuery query, Buffer body) {
        // fromCallable turns a null result into an empty Maybe and a parse failure into an error
        // signal, so a body with no user text gives an empty Maybe, not an empty list.
        return Maybe.fromCallable(() -> {
            List<String> texts = userTexts(objectMapper.readTree(body.getBytes()));
            return texts.isEmpty() ? null : texts;
        });
    }

    @Override
    public Optional<String> model(HttpBaseExecutionContext context, JsonNode body) {
        String path = context.request().pathInfo();
        // Without path info there is no endpoint to match, so no model is reported.
        return path == null
            ? Optional.empty()
            : MediatedEndpoint.fromPath(path).flatMap(endpoint -> RequestedModel.of(endpoint, path, body));
    }

    @Override
    public boolean isStream(HttpBaseExecutionContext context, Buffer body) {
        // Gemini native requests mark streaming in the path, so the path is checked before the
        // body; other formats rely on the body's stream flag.
        if (format == ClientFormat.GEMINI_NATIVE && GeminiModelPath.isStreaming(context.request().pathInfo())) {
            return true;
        }
        try {
            // A null body or a missing stream field gives false, and JSON that fails to parse is
            // caught below and also gives false.
            return body != null && objectMapper.readTree(body.getBytes()).path("stream").asBoolean();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks for a tool result in each mediated shape in turn: a tool role or a tool_result block
     * in messages, a functionResponse part in contents, and a function_call_output item in input.
     * An absent field is a missing node, which iterates as empty.
     */
    private static boolean carriesToolResult(JsonNode body) {
        for (JsonNode message : body.path("messages")) {
            if ("tool".equals(message.path("role").asText())) {
                return true;
            }
            for (JsonNode block : message.path("content")) {
                if ("tool_result".equals(block.path("type").asText())) {
                    return true;
                }
            }
        }
        for (JsonNode content : body.path("contents")) {
            for (JsonNode part : content.path("parts")) {
                if (part.has("functionResponse")) {
                    return true;
                }
            }
        }
        for (JsonNode item : body.path("input")) {
            if ("function_call_output".equals(item.path("type").asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects user texts from all mediated shapes in one pass and keeps the message order within
     * each field.
     */
    private static List<String> userTexts(JsonNode body) {
        List<String> texts = new ArrayList<>();
        if (body.path("input").isTextual()) {
            texts.add(body.path("input").asText());
        }
        // A textual input was already taken above, and iterating a text node yields nothing, so
        // only an array input is walked here for user items.
        for (String field : List.of("messages", "input")) {
            for (JsonNode message : body.path(field)) {
                if ("user".equals(message.path("role").asText())) {
                    addTexts(message.path("content"), texts);
                }
            }
        }
        for (JsonNode content : body.path("contents")) {
            // A contents entry with no role counts as user, because the default given to asText
            // applies when the role is missing.
            if ("user".equals(content.path("role").asText("user"))) {
                content.path("parts").forEach(part -> addText(part.path("text"), texts));
            }
        }
        return texts;
    }

    private static void addTexts(JsonNode content, List<String> texts) {
        if (content.isTextual()) {
            addText(content, texts);
        } else {
            content.forEach(block -> addText(block.path("text"), texts));
        }
    }

    private static void addText(JsonNode text, List<String> texts) {
        // Blank values and values that are not text, such as an image block without a text field,
        // are skipped, so they never become empty prompt entries.
        if (text.isTextual() && !text.asText().isBlank()) {
            texts.add(text.asText());
        }
    }
}
