/*
 * Adapts PivotIngress to Gemini generateContent requests, answering only for the
 * GEMINI_GENERATE_CONTENT endpoint and naming contents as the input field. Once the canonical
 * request is built, finishCanonical writes the model and streaming action into it from the path,
 * because a Gemini body carries neither. The streaming override and finishCanonical read the same
 * path match, so they always agree on whether the exchange streams.
 */
package com.mineza.entrypoint.llm_proxy.provider.gemini;

import com.mineza.entrypoint.llm_proxy.ClientIngress;
import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.PivotIngress;
import com.mineza.entrypoint.llm_proxy.exception.NotMappableRequestException;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import org.springframework.util.StringUtils;

/**
 * Decodes Gemini native {@code generateContent} traffic into the canonical pivot. The model and the
 * streaming flag live in the path, not the body, so this component reads both from the path.
 */
public class GeminiPivotIngress extends PivotIngress {

    public GeminiPivotIngress(LlmBridge bridge) {
        super(bridge);
    }

    @Override
    public boolean supports(MediatedEndpoint endpoint) {
        return endpoint == MediatedEndpoint.GEMINI_GENERATE_CONTENT;
    }

    @Override
    protected String sourceBridgeFormat() {
        return "gemini";
    }

    @Override
    protected String formatDisplayName() {
        return "Gemini generateContent";
    }

    @Override
    protected String inputParam() {
        return "contents";
    }

    @Override
    protected LlmRequest finishCanonical(LlmRequest canonical, ClientIngress.Request request) {
        // The model lives only in the path, so a path with no model cannot be mapped.
        String model = GeminiModelPath.extractModel(request.path());
        // hasText also rejects null, so any path that fails the route match ends here instead of
        // producing a request with no model.
        if (!StringUtils.hasText(model)) {
            throw new NotMappableRequestException("model", "the request path names no model");
        }
        boolean streaming = streaming(request);
        // stream(true) is set only for the streaming action. For the non-streaming action the
        // canonical stream flag is left as it came in, not forced to false.
        return canonical.update(builder -> streaming ? builder.model(model).stream(true) : builder.model(model));
    }

    @Override
    protected boolean streaming(ClientIngress.Request request) {
        // Gemini selects streaming by the path action, not the body.
        return GeminiModelPath.isStreaming(request.path());
    }
}
