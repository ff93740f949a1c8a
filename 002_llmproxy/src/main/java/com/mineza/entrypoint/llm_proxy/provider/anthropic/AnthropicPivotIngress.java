/*
 * Adapts the shared pivot ingress pipeline to Anthropic Messages clients. It accepts the Messages
 * and count-tokens endpoints, wraps conversion to the canonical request with the system-message
 * marking and restoring steps, and picks the upstream path by endpoint.
 */
package com.mineza.entrypoint.llm_proxy.provider.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.entrypoint.llm_proxy.ClientIngress;
import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.PivotIngress;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import org.jspecify.annotations.Nullable;

/**
 * Source-format ingress for Anthropic Messages clients, built on the pivot pipeline
 * ({@link PivotIngress}). Serves the Messages and count-tokens endpoints and keeps
 * in-conversation {@code system} messages privileged: the body is marked before conversion
 * ({@link AnthropicEmbeddedSystem#mark}) and the canonical request unmarked afterwards
 * ({@link AnthropicEmbeddedSystem#restoreRole}).
 */
public class AnthropicPivotIngress extends PivotIngress {

    private static final String COUNT_TOKENS_PATH = "/count_tokens";

    public AnthropicPivotIngress(LlmBridge bridge) {
        super(bridge);
    }

    @Override
    public boolean supports(MediatedEndpoint endpoint) {
        return endpoint == MediatedEndpoint.ANTHROPIC_MESSAGES || endpoint == MediatedEndpoint.ANTHROPIC_COUNT_TOKENS;
    }

    /**
     * Marks in-conversation {@code role:"system"} messages so {@link #finishCanonical} can
     * restore their role after conversion.
     */
    @Override
    protected JsonNode prepareClientBody(JsonNode clientBody) {
        // Must run before conversion. Marked system messages travel as assistant messages, and
        // without the later restore step they would reach the canonical request as assistant turns
        // that start with the marker text.
        return AnthropicEmbeddedSystem.mark(clientBody);
    }

    @Override
    protected LlmRequest finishCanonical(LlmRequest canonical, ClientIngress.Request request) {
        // Only assistant items whose first part is the marker output text are changed; a request
        // without any such item is returned as is.
        return AnthropicEmbeddedSystem.restoreRole(canonical);
    }

    @Override
    protected String sourceBridgeFormat() {
        return "anthropic";
    }

    @Override
    protected String formatDisplayName() {
        return "Anthropic Messages";
    }

    // Anthropic names the input field `messages`.
    @Override
    protected String inputParam() {
        return "messages";
    }

    /**
     * Count-tokens forwards to {@code /count_tokens}; everything else uses the chat
     * completions path.
     */
    @Override
    protected @Nullable String upstreamPath(ClientIngress.Request request) {
        // Both endpoints accepted by supports share this ingress, so the request's endpoint, not
        // its body, decides the path.
        if (request.endpoint() == MediatedEndpoint.ANTHROPIC_COUNT_TOKENS) {
            return COUNT_TOKENS_PATH;
        }
        return MediatedEndpoint.CHAT_COMPLETIONS_PATH.getPath();
    }

}
