/*
 * Plugs the Gemini native client format into the shared PivotEgress encoding. It claims only
 * GEMINI_NATIVE and supplies a display name and a bridge format key, leaving all encoding to the
 * superclass.
 */
package com.mineza.entrypoint.llm_proxy.provider.gemini;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.ClientFormat;
import com.mineza.entrypoint.llm_proxy.PivotEgress;

import io.gravitee.llmbridge4j.core.LlmBridge;

/**
 * Encodes the pivot response into the Gemini native client format.
 */
public class GeminiPivotEgress extends PivotEgress {

    public GeminiPivotEgress(LlmBridge bridge, ObjectMapper objectMapper) {
        super(bridge, objectMapper);
    }

    @Override
    public boolean supports(ClientFormat format) {
        return format == ClientFormat.GEMINI_NATIVE;
    }

    @Override
    protected String clientFormatName() {
        return "Gemini";
    }

    @Override
    protected String clientBridgeFormat() {
        // This is the same bridge format key the Gemini ingress uses as its source format.
        return "gemini";
    }
}
