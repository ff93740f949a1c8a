/*
 * Resolves a request path to one of a fixed set of LLM API endpoints, each carrying its allowed
 * HTTP methods, an optional schema pointer and a client format. fromPath walks the constants in
 * declaration order through matches, which compares exact strings for every constant except the
 * Gemini one, which uses a regex. Callers then read the schema pointer for body validation and
 * call toClientFormat to pick the client format.
 */
package com.mineza.entrypoint.llm_proxy;

import io.gravitee.common.http.HttpMethod;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Enum of endpoints that the LLM Proxy entrypoint can resolve and mediate.
 * Each constant maps to a specific path and HTTP methods, with an optional JSON Schema pointer
 * for request body validation.
 */
@AllArgsConstructor
@Getter
public enum MediatedEndpoint {
    // OpenAI Chat Completions API
    CHAT_COMPLETIONS_PATH("/chat/completions", EnumSet.of(HttpMethod.POST), "/$defs/chatCompletions"),

    // OpenAI Responses API
    RESPONSES_PATH("/responses", EnumSet.of(HttpMethod.POST), "/$defs/responses"),
    // OpenAI Embeddings API
    EMBEDDINGS_PATH("/embeddings", EnumSet.of(HttpMethod.POST), "/$defs/embeddings"),
    // OpenAI Models API
    MODELS_PATH("/models", EnumSet.of(HttpMethod.GET), null),

    // Anthropic Messages API
    ANTHROPIC_MESSAGES("/v1/messages", EnumSet.of(HttpMethod.POST), "/$defs/anthropicMessages"),
    ANTHROPIC_COUNT_TOKENS("/v1/messages/count_tokens", EnumSet.of(HttpMethod.POST), "/$defs/anthropicMessages"),

    // Gemini native generateContent (non-streaming and streaming)
    GEMINI_GENERATE_CONTENT("/v1beta/models/{model}:generateContent", EnumSet.of(HttpMethod.POST), "/$defs/geminiGenerateContent");

    // Matches Gemini model-qualified generateContent / streamGenerateContent paths with any trailing suffix
    private static final Pattern GEMINI_PATH_PATTERN = Pattern.compile("/v1beta/models/[^/]+:(generate|streamGenerate)Content.*");

    private final String path;
    private final Set<HttpMethod> methods;
    /** JSON Pointer into the compiled schemas JSON node, or null if no validation is needed */
    @Nullable
    private final String schemaPointer;

    /**
     * Matches on path only, without checking the allowed methods; the first matching constant in
     * declaration order wins, and the Optional is empty when none match.
     */
    public static Optional<MediatedEndpoint> fromPath(String path) {
        return Arrays.stream(values()).filter(endpoint -> endpoint.matches(path)).findFirst();
    }

    private boolean matches(String path) {
        // The Gemini path field is a template that never equals a real path, so a pattern is used
        // instead: "/v1beta/models/m1:streamGenerateContent" plus any suffix matches, because the
        // model segment has no slash and the trailing .* accepts the rest.
        if (this == GEMINI_GENERATE_CONTENT) {
            return GEMINI_PATH_PATTERN.matcher(path).matches();
        }
        return this.path.equals(path);
    }

    /**
     * Maps this endpoint to its corresponding {@link ClientFormat}.
     */
    public ClientFormat toClientFormat() {
        return switch (this) {
            case CHAT_COMPLETIONS_PATH -> ClientFormat.OPEN_AI_CHAT;
            case RESPONSES_PATH -> ClientFormat.OPEN_AI_RESPONSES;
            case EMBEDDINGS_PATH -> ClientFormat.OPEN_AI_EMBEDDINGS;
            // Models has no client format, so callers must handle a null return; because the
            // switch is exhaustive, adding a constant is a compile error until it is mapped here.
            case MODELS_PATH -> null;
            case ANTHROPIC_MESSAGES, ANTHROPIC_COUNT_TOKENS -> ClientFormat.ANTHROPIC;
            case GEMINI_GENERATE_CONTENT -> ClientFormat.GEMINI_NATIVE;
        };
    }
}
