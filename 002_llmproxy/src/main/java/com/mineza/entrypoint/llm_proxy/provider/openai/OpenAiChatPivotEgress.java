/*
 * Specialises PivotEgress for chat completions. It names the format and supplies
 * OpenAiChatToolCallSites so shared code can find tool calls under message and delta. It also adds
 * created timestamps: a whole body is stamped in finishClientBody with the time of that call, and
 * each stream gets a fresh OpenAiChatChunkCreated graft that latches one time for all its chunks.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.ClientFormat;
import com.mineza.entrypoint.llm_proxy.PivotEgress;
import com.mineza.entrypoint.llm_proxy.StreamGraft;
import com.mineza.entrypoint.llm_proxy.ToolCallSites;

import io.gravitee.common.utils.TimeProvider;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;

/**
 * Encodes the pivot response into the OpenAI chat completions client format, stamping the
 * {@code created} timestamp on bodies and streamed chunks that lack it.
 */
public class OpenAiChatPivotEgress extends PivotEgress {

    /**
     * Only bodies whose object field is exactly this are stamped; streamed chunks use the chunk
     * object value instead.
     */
    private static final String CHAT_COMPLETION_OBJECT = "chat.completion";

    public OpenAiChatPivotEgress(LlmBridge bridge, ObjectMapper objectMapper) {
        super(bridge, objectMapper);
    }

    @Override
    public boolean supports(ClientFormat format) {
        return format == ClientFormat.OPEN_AI_CHAT;
    }

    @Override
    protected String clientFormatName() {
        return "chat completions";
    }

    @Override
    protected String clientBridgeFormat() {
        return "openai-chat";
    }

    @Override
    protected ToolCallSites toolCallSites() {
        // One shared instance is enough because the sites hold no state.
        return OpenAiChatToolCallSites.INSTANCE;
    }

    /** Stamps {@code created} with the current time when the body lacks it. */
    @Override
    protected JsonNode finishClientBody(LlmResponse canonical, JsonNode clientBody) {
        return OpenAiChatCreated.stampIfMissing(
            clientBody,
            CHAT_COMPLETION_OBJECT,
            TimeProvider.instantNow().getEpochSecond(),
            objectMapper
        );
    }

    @Override
    protected StreamGraft streamGraft() {
        // A new graft is made on each call because the graft latches its timestamp; a shared
        // instance would carry one stream's time into another.
        return new OpenAiChatChunkCreated(objectMapper);
    }
}
