/*
 * Builds a Gemini generateContent response from a non-streaming OpenAI chat completion. Each
 * choice becomes one candidate with a single text part and a mapped finishReason. An empty or
 * missing choices array still produces one empty STOP candidate, so candidates is never empty.
 * Token counts are copied into usageMetadata and default to 0 when absent.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.NonNull;

/**
 * Assembles Gemini generateContent responses from OpenAI chat completion format.
 */
public final class GeminiResponseDenormalizer {

    private GeminiResponseDenormalizer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static ObjectNode denormalizeDirect(JsonNode openaiResponse, ObjectMapper mapper) {
        ObjectNode gemini = mapper.createObjectNode();

        // A missing id or model yields an empty string, because asText on a missing node returns
        // "".
        gemini.put("responseId", openaiResponse.path("id").asText());
        gemini.put("modelVersion", openaiResponse.path("model").asText());

        // candidates[]
        ArrayNode candidates = mapper.createArrayNode();
        JsonNode choices = openaiResponse.path("choices");
        if (choices.isArray() && !choices.isEmpty()) {
            for (JsonNode choice : choices) {
                ObjectNode candidate = mapper.createObjectNode();

                // content with parts[]
                ObjectNode content = mapper.createObjectNode();
                content.put("role", "model");
                ArrayNode parts = mapper.createArrayNode();
                ObjectNode textPart = mapper.createObjectNode();
                // Only message.content is carried over; tool_calls are not. Null or missing
                // content becomes "".
                textPart.put("text", choice.at("/message/content").asText(""));
                parts.add(textPart);
                content.set("parts", parts);
                candidate.set("content", content);

                // finishReason
                String finishReason = choice.path("finish_reason").asText("stop");
                candidate.put("finishReason", mapFinishReason(finishReason));

                candidates.add(candidate);
            }
        } else {
            // No choices — create a candidate with empty text
            ObjectNode candidate = mapper.createObjectNode();
            ObjectNode content = mapper.createObjectNode();
            content.put("role", "model");
            ArrayNode parts = mapper.createArrayNode();
            ObjectNode textPart = mapper.createObjectNode();
            textPart.put("text", "");
            parts.add(textPart);
            content.set("parts", parts);
            candidate.set("content", content);
            candidate.put("finishReason", "STOP");
            candidates.add(candidate);
        }
        gemini.set("candidates", candidates);

        // usageMetadata
        ObjectNode usageMetadata = mapper.createObjectNode();
        // at() returns a missing node for absent paths, so asLong(0L) gives 0 when usage or a
        // field is absent.
        usageMetadata.put("promptTokenCount", openaiResponse.at("/usage/prompt_tokens").asLong(0L));
        usageMetadata.put("candidatesTokenCount", openaiResponse.at("/usage/completion_tokens").asLong(0L));
        gemini.set("usageMetadata", usageMetadata);

        return gemini;
    }

    /**
     * Maps OpenAI finish reasons to Gemini ones, such as "length" to MAX_TOKENS and
     * "content_filter" to SAFETY. Any unknown value becomes STOP, so the result is never null.
     */
    static @NonNull String mapFinishReason(String openaiReason) {
        return switch (openaiReason) {
            case "stop" -> "STOP";
            case "length" -> "MAX_TOKENS";
            case "tool_calls" -> "TOOL_CALLS";
            case "content_filter" -> "SAFETY";
            default -> "STOP";
        };
    }
}
