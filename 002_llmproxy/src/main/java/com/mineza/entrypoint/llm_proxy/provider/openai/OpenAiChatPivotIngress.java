/*
 * Adapts PivotIngress to Chat Completions requests at CHAT_COMPLETIONS_PATH, reading input from
 * messages. finishCanonical changes the canonical request only for streaming requests that enforce
 * usage, rebuilding its stream options with include_usage switched on.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.mineza.entrypoint.llm_proxy.ClientIngress;
import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.PivotIngress;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.StreamOptions;

import org.jspecify.annotations.Nullable;

/**
 * Decodes OpenAI Chat Completions traffic into the canonical pivot.
 *
 * <p>When a streaming request must enforce usage, {@code stream_options.include_usage} is forced on
 * so the stream reports its final usage; the rest of the caller's {@code stream_options} is kept.
 */
public class OpenAiChatPivotIngress extends PivotIngress {

    public OpenAiChatPivotIngress(LlmBridge bridge) {
        super(bridge);
    }

    @Override
    public boolean supports(MediatedEndpoint endpoint) {
        return endpoint == MediatedEndpoint.CHAT_COMPLETIONS_PATH;
    }

    @Override
    protected String sourceBridgeFormat() {
        return "openai-chat";
    }

    @Override
    protected String formatDisplayName() {
        return "chat completions";
    }

    @Override
    protected String inputParam() {
        return "messages";
    }

    @Override
    protected LlmRequest finishCanonical(LlmRequest canonical, ClientIngress.Request request) {
        // Non-streaming requests and requests that don't enforce usage pass through untouched, so
        // a caller's stream_options, even include_usage false, is kept as sent.
        if (!streaming(request) || !request.enforceUsage()) {
            return canonical;
        }
        StreamOptions current = canonical.streamOptions();
        Boolean includeObfuscation = current != null ? current.includeObfuscation() : null;
        return canonical.update(builder ->
            builder.streamOptions(
                new StreamOptions(includeObfuscation, true, current != null ? current.providerMetadata() : null)
            )
        );
    }

    @Override
    protected @Nullable String upstreamPath(ClientIngress.Request request) {
        // No upstream path override.
        return null;
    }
}
