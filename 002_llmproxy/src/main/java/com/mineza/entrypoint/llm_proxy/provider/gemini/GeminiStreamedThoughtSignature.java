/*
 * Carries Gemini thought signatures across a streamed response by watching two streams of the same
 * exchange. onCanonicalEvents taps canonical events and queues one signature, or null, per
 * function-call output index. onClientFrames rewrites each SSE frame, giving each named tool call
 * that has an id the next queued signature. The list, set and cursor are shared mutable state, so
 * one instance serves one stream. A call's canonical event must be read before the client frame
 * carrying it, or the call goes unpacked.
 */
package com.mineza.entrypoint.llm_proxy.provider.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.SseFrame;
import com.mineza.entrypoint.llm_proxy.StreamGraft;
import com.mineza.entrypoint.llm_proxy.ToolCallSites;

import io.gravitee.llmbridge4j.core.or.v1.event.OrEvent;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Packs the Gemini {@code thoughtSignature} into streamed tool-call ids. Each signature is read from
 * the canonical function-call items as they are emitted (once per output index), and packed into the
 * tool-call ids of the client frames in the same order.
 */
public final class GeminiStreamedThoughtSignature implements StreamGraft {

    private final ObjectMapper objectMapper;
    private final ToolCallSites sites;
    /**
     * Signatures in order of each output index's first appearance. A null entry holds the slot of
     * an unsigned call so that later calls stay aligned.
     */
    private final List<@Nullable String> signatures = new ArrayList<>();
    /**
     * Output indices already queued. Both the added and the done event carry the call, and only
     * the first of them counts.
     */
    private final Set<Integer> seen = new HashSet<>();
    /**
     * Cursor into signatures for the next one to pack. It only grows.
     */
    private int next;

    public GeminiStreamedThoughtSignature(ObjectMapper objectMapper, ToolCallSites sites) {
        this.objectMapper = objectMapper;
        this.sites = sites;
    }

    @Override
    public Flowable<OrEvent> onCanonicalEvents(Flowable<OrEvent> events) {
        return events.doOnNext(this::readSignature);
    }

    @Override
    public Flowable<String> onClientFrames(Flowable<String> frames) {
        return frames.map(this::pack);
    }

    private void readSignature(OrEvent event) {
        int outputIndex;
        FunctionCallItem call;
        switch (event) {
            case OrEvent.OutputItemAdded added when added.item() instanceof FunctionCallItem item -> {
                outputIndex = added.outputIndex();
                call = item;
            }
            case OrEvent.OutputItemDone done when done.item() instanceof FunctionCallItem item -> {
                outputIndex = done.outputIndex();
                call = item;
            }
            default -> {
                return;
            }
        }
        // Example: added(0), done(0), added(1) queue two signatures, not three.
        if (seen.add(outputIndex)) {
            signatures.add(GeminiThoughtSignature.signatureOf(call));
        }
    }

    private String pack(String frame) {
        JsonNode payload = SseFrame.payloadOf(frame, objectMapper);
        if (payload == null) {
            return frame;
        }
        boolean packed = false;
        for (ObjectNode toolCall : sites.inFrame(payload)) {
            String name = sites.nameOf(toolCall);
            // A tool call with no name or no id is skipped without consuming a signature. Once
            // next reaches the queue size, later calls pass through unpacked until more signatures
            // are queued.
            if (name == null || !toolCall.hasNonNull("id") || next >= signatures.size()) {
                continue;
            }
            // next advances even when the signature is null and packInto returns false, keeping
            // the cursor in step with the canonical call order.
            packed |= GeminiThoughtSignature.packInto(toolCall, name, signatures.get(next++));
        }
        // The frame text is rebuilt only when an id changed, so untouched frames pass through
        // exactly as received.
        return packed ? SseFrame.rewrite(frame, payload) : frame;
    }
}
