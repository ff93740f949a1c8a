/*
 * Recognises Gemini model-bound generate routes by matching the whole request path against one
 * regular expression, then reads the model and the action from its capture groups. extractModel
 * does the matching. isGenerateContentRoute only checks its result for null, and isStreaming runs
 * the same match again to inspect the action group.
 */
package com.mineza.entrypoint.llm_proxy.provider.gemini;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Reads the model out of the Gemini native {@code generateContent} path
 * ({@code /v1beta/models/<model>:generateContent} and {@code :streamGenerateContent}). The model
 * lives in the <em>path</em>, not the body.
 */
public final class GeminiModelPath {

    /**
     * Group 1 takes every character up to the next slash or colon, so a model name can contain
     * neither. Group 2 tells the two actions apart, and the trailing .* lets any suffix follow.
     * Because matches() needs the whole string, the path must start with /v1beta. Example:
     * /v1beta/models/gemini-pro:streamGenerateContent?alt=sse gives gemini-pro and streamGenerate.
     */
    private static final Pattern MODEL_PATH_PATTERN =
        Pattern.compile("/v1beta/models/([^/:]+):(generate|streamGenerate)Content.*");

    private GeminiModelPath() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /** Whether {@code path} is a Gemini model-bound {@code generateContent}/{@code streamGenerateContent} route. */
    public static boolean isGenerateContentRoute(@Nullable String path) {
        return extractModel(path) != null;
    }

    /** The model in a Gemini model-bound generate path, or {@code null} when the path is not one. */
    @Nullable
    public static String extractModel(@Nullable String path) {
        if (path == null) {
            return null;
        }
        Matcher matcher = MODEL_PATH_PATTERN.matcher(path);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /** Whether a Gemini model-bound generate path is the streaming {@code :streamGenerateContent} action. */
    public static boolean isStreaming(@Nullable String path) {
        if (path == null) {
            return false;
        }
        Matcher matcher = MODEL_PATH_PATTERN.matcher(path);
        // A path that is not a generate route at all reports false, the same as the non-streaming
        // action.
        return matcher.matches() && "streamGenerate".equals(matcher.group(2));
    }
}
