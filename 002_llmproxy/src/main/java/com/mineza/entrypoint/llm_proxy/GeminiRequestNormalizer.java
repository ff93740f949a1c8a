/*
 * Converts a Gemini generateContent request body plus its URL path into an OpenAI chat-completion
 * request. The model and the streaming flag come from the path, not the body. generationConfig
 * fields are renamed to their OpenAI parameters. systemInstruction becomes a leading system
 * message, and each contents entry becomes one message whose content is the concatenation of its
 * text parts.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Normalizes Gemini generateContent requests to OpenAI chat completion format.
 */
public final class GeminiRequestNormalizer {

    /**
     * The whole path must match. Group 1 is the segment between "/v1beta/models/" and the colon,
     * so "/v1beta/models/m1:streamGenerateContent?alt=sse" yields "m1".
     */
    private static final Pattern MODEL_PATH_PATTERN =
            Pattern.compile("/v1beta/models/([^/:]+):(generate|streamGenerate)Content.*");

    private GeminiRequestNormalizer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /** Whether the body has the shape that {@link #normalize} reads: an object with a contents array. */
    public static boolean canNormalize(JsonNode geminiBody) {
        return geminiBody.isObject() && geminiBody.path("contents").isArray();
    }

    public static ObjectNode normalize(JsonNode geminiBody, String requestPath, ObjectMapper mapper) {
        ObjectNode openai = mapper.createObjectNode();

        // Extract model from URL path
        String model = extractModelFromPath(requestPath);
        // When the path does not match, the result has no model key at all.
        if (model != null) {
            openai.put("model", model);
        }

        // Streaming hint
        if (requestPath != null && requestPath.contains("streamGenerateContent")) {
            // The flag is set from a plain substring check, independent of whether the model
            // pattern matched.
            openai.put("stream", true);
        }

        // Generation config → OpenAI params
        JsonNode genConfig = geminiBody.path("generationConfig");
        if (!genConfig.isMissingNode()) {
            if (genConfig.has("maxOutputTokens")) {
                // asInt truncates a fractional value, so 100.7 becomes 100.
                openai.put("max_completion_tokens", genConfig.get("maxOutputTokens").asInt());
            }
            if (genConfig.has("temperature")) {
                openai.put("temperature", genConfig.get("temperature").asDouble());
            }
            if (genConfig.has("topP")) {
                openai.put("top_p", genConfig.get("topP").asDouble());
            }
            if (genConfig.has("stopSequences") && genConfig.get("stopSequences").isArray()) {
                // set attaches the request's own stopSequences node rather than a copy, so both
                // bodies share it.
                openai.set("stop", genConfig.get("stopSequences"));
            }
        }

        // Build messages array
        ArrayNode messages = mapper.createArrayNode();

        // systemInstruction → system message
        JsonNode systemInstruction = geminiBody.path("systemInstruction");
        if (!systemInstruction.isMissingNode() && systemInstruction.has("parts")) {
            String systemText = extractPartsText(systemInstruction.get("parts"));
            // A system instruction with no text parts produces no system message.
            if (!systemText.isEmpty()) {
                ObjectNode systemMsg = mapper.createObjectNode();
                systemMsg.put("role", "system");
                systemMsg.put("content", systemText);
                messages.add(systemMsg);
            }
        }

        // contents[] → messages[]
        JsonNode contents = geminiBody.path("contents");
        if (contents.isArray()) {
            for (JsonNode content : contents) {
                ObjectNode msg = mapper.createObjectNode();
                // A missing role defaults to user. mapRole turns "model" into assistant and passes
                // every other role through unchanged.
                String role = content.path("role").asText("user");
                msg.put("role", mapRole(role));
                // Non-text parts are ignored, so an entry with only such parts becomes a message
                // with empty content.
                msg.put("content", extractPartsText(content.path("parts")));
                messages.add(msg);
            }
        }

        openai.set("messages", messages);

        return openai;
    }

    public static @Nullable String extractModelFromPath(@Nullable String path) {
        if (path == null) return null;
        Matcher matcher = MODEL_PATH_PATTERN.matcher(path);
        return matcher.matches() ? matcher.group(1) : null;
    }

    private static String mapRole(String geminiRole) {
        return "model".equals(geminiRole) ? "assistant" : geminiRole;
    }

    private static String extractPartsText(JsonNode parts) {
        // Null, missing or non-array parts yield an empty string.
        if (parts == null || !parts.isArray()) return "";
        StringBuilder sb = new StringBuilder();
        for (JsonNode part : parts) {
            if (part.has("text")) {
                // Text parts are joined with no separator, so ["a", "b"] becomes "ab".
                sb.append(part.get("text").asText(""));
            }
        }
        return sb.toString();
    }
}
