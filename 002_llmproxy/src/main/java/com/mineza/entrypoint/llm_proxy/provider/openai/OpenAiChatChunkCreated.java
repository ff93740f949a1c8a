/*
 * Adds a created timestamp to streamed chat-completion chunks that lack one. Each SSE frame is
 * parsed and passed to OpenAiChatCreated.stampIfMissing with the chunk object type, and the frame
 * is rewritten only when the payload changed. The latched created field is per-instance state, so
 * one instance serves one stream.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.SseFrame;
import com.mineza.entrypoint.llm_proxy.StreamGraft;

import io.gravitee.common.utils.TimeProvider;
import io.reactivex.rxjava3.core.Flowable;

import org.jspecify.annotations.Nullable;

/**
 * Fills in the client-facing chat-completion chunk {@code created} a stream omits. Every chunk of
 * one stream carries the <em>same</em> value, so it is stamped once and carried forward.
 */
public final class OpenAiChatChunkCreated implements StreamGraft {

    private static final String CHUNK_OBJECT = "chat.completion.chunk";

    private final ObjectMapper objectMapper;

    /**
     * Null until the first parsed frame, then reused for every later chunk.
     */
    private @Nullable Long created;

    public OpenAiChatChunkCreated(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Flowable<String> onClientFrames(Flowable<String> frames) {
        return frames.map(this::stamp);
    }

    private String stamp(String frame) {
        JsonNode payload = SseFrame.payloadOf(frame, objectMapper);
        if (payload == null) {
            return frame;
        }
        // receptionTime() runs even when the payload already has created or is not a chunk. So the
        // time is latched on the first parsed frame, not on the first frame actually stamped.
        JsonNode stamped = OpenAiChatCreated.stampIfMissing(payload, CHUNK_OBJECT, receptionTime(), objectMapper);
        // stampIfMissing returns the very same node when it changes nothing, so reference equality
        // tells whether the frame needs rewriting.
        return stamped == payload ? frame : SseFrame.rewrite(frame, stamped);
    }

    /**
     * The current time in epoch seconds, latched on the first frame that asks for it, so every
     * chunk carries the same value.
     */
    private long receptionTime() {
        if (created == null) {
            created = TimeProvider.instantNow().getEpochSecond();
        }
        return created;
    }
}
