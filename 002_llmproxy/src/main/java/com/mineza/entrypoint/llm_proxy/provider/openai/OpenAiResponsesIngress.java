/*
 * Adapts PivotIngress to the OpenAI Responses API. It claims only RESPONSES_PATH, names the bridge
 * format and the input field, and keeps every other step of the superclass.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.PivotIngress;

import io.gravitee.llmbridge4j.core.LlmBridge;

/** Decodes OpenAI Responses traffic into the canonical pivot. */
public class OpenAiResponsesIngress extends PivotIngress {

    public OpenAiResponsesIngress(LlmBridge bridge) {
        super(bridge);
    }

    @Override
    public boolean supports(MediatedEndpoint endpoint) {
        return endpoint == MediatedEndpoint.RESPONSES_PATH;
    }

    @Override
    protected String sourceBridgeFormat() {
        return "openai-responses";
    }

    @Override
    protected String formatDisplayName() {
        return "responses";
    }

    @Override
    protected String inputParam() {
        // Responses takes its prompt in input, rather than messages or contents as the other
        // formats do.
        return "input";
    }
}
