/*
 * Moves Gemini thought signatures from canonical function-call metadata into client tool-call ids
 * of the form name:signature. signatureOf reads a signature from a call's provider metadata, and
 * packInto writes one into a single tool call. packIntoToolCallIds pairs all calls of a whole
 * response with the tool calls a ToolCallSites finds. The streaming graft reuses the two
 * package-private helpers frame by frame.
 */
package com.mineza.entrypoint.llm_proxy.provider.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.ToolCallSites;

import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Carries Gemini's {@code thoughtSignature} of a function call in the client tool-call {@code id}:
 *
 * <pre>{@code id = "<functionName>:<thoughtSignature>"}</pre>
 */
public final class GeminiThoughtSignature {

    private static final String METADATA_KEY = "gemini:thoughtSignature";

    private GeminiThoughtSignature() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Folds each signature into the matching tool-call {@code id}, by call order. The body is left
     * unchanged when no call is signed or the number of tool calls differs from the number of calls.
     */
    public static JsonNode packIntoToolCallIds(LlmResponse canonical, JsonNode clientBody, ToolCallSites sites) {
        // A response with no output has no calls to pair.
        if (canonical.output() == null) {
            return clientBody;
        }
        List<String> signatures = canonical
            .output()
            .stream()
            .filter(FunctionCallItem.class::isInstance)
            .map(FunctionCallItem.class::cast)
            .map(GeminiThoughtSignature::signatureOf)
            .toList();
        // This also returns early when there are no function calls, since allMatch is true for an
        // empty list.
        if (signatures.stream().allMatch(Objects::isNull)) {
            return clientBody;
        }
        List<ObjectNode> toolCalls = sites.inBody(clientBody);
        // Pairing is by position, so a count mismatch would put signatures on the wrong calls, and
        // the body is left alone instead. Example: three function calls against two tool calls
        // returns the body unchanged.
        if (toolCalls.size() != signatures.size()) {
            return clientBody;
        }
        for (int i = 0; i < toolCalls.size(); i++) {
            // The ObjectNodes belong to clientBody, so this edits it in place, which is why the
            // same reference is returned. An unsigned or unnamed call keeps its original id.
            packInto(toolCalls.get(i), sites.nameOf(toolCalls.get(i)), signatures.get(i));
        }
        return clientBody;
    }

    static boolean packInto(ObjectNode toolCall, @Nullable String name, @Nullable String signature) {
        if (name == null || signature == null) {
            return false;
        }
        // Example: name get_weather with signature S gives id get_weather:S, replacing any id
        // already present.
        toolCall.put("id", name + ":" + signature);
        return true;
    }

    @Nullable
    static String signatureOf(FunctionCallItem call) {
        if (call.providerMetadata() == null) {
            return null;
        }
        // The metadata value must be a JsonNode for this cast. A non-text node yields null, just
        // like a missing key.
        JsonNode signature = (JsonNode) call.providerMetadata().get(METADATA_KEY);
        return signature != null && signature.isTextual() ? signature.asText() : null;
    }
}
