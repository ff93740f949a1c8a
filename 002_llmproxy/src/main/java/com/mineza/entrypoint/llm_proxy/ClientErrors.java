/*
 * Builds an error body as a JSON object with a single error member holding message, type, param
 * and code. The three-argument form fixes the type and delegates to the four-argument form, which
 * the egress default errorBody calls.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.experimental.UtilityClass;

/**
 * Builders of the error envelopes the {@linkplain ClientEgress egress} renders
 * in the client's own wire format.
 */
@UtilityClass
public class ClientErrors {

    /**
     * Renders an error in the OpenAI error shape, with the {@code invalid_request_error} type.
     *
     * @param message the human-readable error message
     * @param param   the name of the parameter that caused the error
     * @param code    the machine-readable code of the error
     *
     * @return the rendered error envelope
     */
    public static String openAi(final String message, final String param, final String code) {
        // For example, openAi("bad", "model", "x") yields type invalid_request_error, with the
        // other three fields as passed.
        return openAi(message, param, "invalid_request_error", code);
    }

    /**
     * Renders an error in the OpenAI error shape, with an explicit {@code type}.
     *
     * @param message the human-readable error message
     * @param param   the name of the parameter that caused the error
     * @param type    the error type (e.g. {@code invalid_request_error}, {@code api_error})
     * @param code    the machine-readable code of the error
     *
     * @return the rendered error envelope
     */
    public static String openAi(final String message, final String param, final String type, final String code) {
        ObjectNode error = JsonNodeFactory.instance.objectNode();
        error.put("message", message);
        error.put("type", type);
        error.put("param", param);
        error.put("code", code);
        // Jackson object nodes keep insertion order, so the output reads
        // {"error":{"message":...,"type":...,"param":...,"code":...}}. A null argument is written
        // as a JSON null, not dropped.
        return JsonNodeFactory.instance.objectNode().set("error", error).toString();
    }
}
