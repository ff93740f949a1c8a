/*
 * Turns a chat completion into an OpenAI Responses API object. The output holds one assistant
 * message whose output_text is the first choice's text, and its status is derived from that
 * choice's finish reason. Usage is copied unchanged when present. stripPreviousResponseId
 * separately removes previous_response_id from a request body in place.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.NonNull;

/**
 * Assembles OpenAI Responses API response from chat completion response.
 */
public final class ResponsesDenormalizer {

    private ResponsesDenormalizer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static ObjectNode denormalizeDirect(JsonNode chatCompletion, ObjectMapper mapper) {
        ObjectNode response = mapper.createObjectNode();

        // A missing id or model becomes an empty string.
        response.put("id", chatCompletion.path("id").asText());
        response.put("object", "response");
        response.put("model", chatCompletion.path("model").asText());

        ArrayNode output = mapper.createArrayNode();
        String content = extractContent(chatCompletion);
        ObjectNode outputMessage = mapper.createObjectNode();
        outputMessage.put("type", "message");
        outputMessage.put("role", "assistant");

        ArrayNode messageContent = mapper.createArrayNode();
        ObjectNode textContent = mapper.createObjectNode();
        textContent.put("type", "output_text");
        textContent.put("text", content);
        messageContent.add(textContent);
        outputMessage.set("content", messageContent);

        String finishReason = extractFinishReason(chatCompletion);
        // The status sits on the output message, not on the top-level response object.
        outputMessage.put("status", mapStatusFromFinishReason(finishReason));

        output.add(outputMessage);
        response.set("output", output);

        if (chatCompletion.has("usage")) {
            // deepCopy keeps later edits to the response from changing the input chat completion.
            response.set("usage", chatCompletion.get("usage").deepCopy());
        }

        return response;
    }

    /**
     * Mutates the given body and reports whether previous_response_id was present and removed.
     */
    public static boolean stripPreviousResponseId(ObjectNode requestBody) {
        if (requestBody.has("previous_response_id")) {
            requestBody.remove("previous_response_id");
            return true;
        }
        return false;
    }

    private static @NonNull String extractContent(JsonNode response) {
        JsonNode choices = response.path("choices");
        if (choices.isArray() && !choices.isEmpty()) {
            // Only the first choice is read; missing or null content yields "".
            return choices.get(0).at("/message/content").asText("");
        }
        return "";
    }

    private static @NonNull String extractFinishReason(JsonNode response) {
        JsonNode choices = response.path("choices");
        if (choices.isArray() && !choices.isEmpty()) {
            // A missing or null finish_reason defaults to "stop", which maps to completed.
            return choices.get(0).path("finish_reason").asText("stop");
        }
        return "stop";
    }

    /**
     * "length" maps to incomplete and "tool_calls" to requires_action. Every other value,
     * including content_filter, is reported as completed.
     */
    private static @NonNull String mapStatusFromFinishReason(String finishReason) {
        return switch (finishReason) {
            case "stop" -> "completed";
            case "length" -> "incomplete";
            case "tool_calls" -> "requires_action";
            default -> "completed";
        };
    }
}
