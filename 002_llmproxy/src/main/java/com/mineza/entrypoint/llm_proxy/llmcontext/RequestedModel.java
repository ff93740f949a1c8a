/*
 * Resolves the model a client request names: from the URL path for a Gemini generateContent
 * endpoint, and from the JSON body's model field otherwise.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.provider.gemini.GeminiModelPath;

import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The rule for which model a request named.
 */
@NullMarked
public final class RequestedModel {

    private RequestedModel() {}

    /**
     * The model a request names, wherever the endpoint carries it.
     *
     * <p>A Gemini generateContent request names it in its path; every other one in the body's
     * {@code model} field.
     *
     * @return the name as the client sent it, empty when missing or blank
     */
    public static Optional<String> of(MediatedEndpoint endpoint, @Nullable String path, JsonNode body) {
        if (endpoint == MediatedEndpoint.GEMINI_GENERATE_CONTENT) {
            // The body is not consulted as a fallback, so a missing or blank path model yields
            // empty.
            return Optional.ofNullable(GeminiModelPath.extractModel(path)).filter(name -> !name.isBlank());
        }
        JsonNode model = body.at("/model");
        // A missing node or a non-text model, such as a number, yields empty, as does a blank
        // string.
        return model.isTextual() ? Optional.of(model.asText()).filter(value -> !value.isBlank()) : Optional.empty();
    }
}
