/*
 * Carries Anthropic thinking signatures from the backend stream to the client stream of the same
 * response. onPivotLines watches backend lines and queues each reasoning item's encrypted content.
 * onClientFrames tracks which content blocks are thinking blocks and, when one stops, inserts a
 * signature delta frame before its stop frame. The two directions share the pending queue, so a
 * signature is attached only when its backend line was seen before the client stop frame; the
 * instance holds per-stream state and serves one stream.
 */
package com.mineza.entrypoint.llm_proxy.provider.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.entrypoint.llm_proxy.SseFrame;
import com.mineza.entrypoint.llm_proxy.StreamGraft;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Anthropic thinking-block signature graft between the backend and the client of an
 * Anthropic stream.
 *
 * <p>The backend stream carries a thinking block's signature as the
 * {@code encrypted_content} of a {@code response.output_item.done} {@code reasoning} item.
 * This graft:
 *
 * <ol>
 *   <li>on the BACKEND side, reads the signature off each {@code reasoning}
 *       {@code output_item.done} and holds it in arrival order;</li>
 *   <li>on the CLIENT side, before each thinking {@code content_block_stop} emits a
 *       {@code signature_delta} with that thinking block's own {@code index}.</li>
 * </ol>
 *
 * Only a non-blank signature is ever emitted; without one the frame passes through
 * unchanged. Thinking blocks and signatures are paired by order.
 */
public final class AnthropicThinkingSignature implements StreamGraft {

    private static final String DATA_PREFIX = "data:";
    private static final String TYPE_FIELD = "type";

    // Pivot (backend) vocabulary read to find the reasoning signature.
    private static final String PIVOT_ITEM_DONE = "response.output_item.done";
    private static final String PIVOT_REASONING = "reasoning";
    private static final String PIVOT_SIGNATURE = "encrypted_content";

    // Anthropic client vocabulary for the block lifecycle.
    private static final String BLOCK_START = "content_block_start";
    private static final String BLOCK_STOP = "content_block_stop";
    private static final String THINKING = "thinking";

    private final ObjectMapper objectMapper;

    // Backend signatures, FIFO in arrival order, consumed one per thinking block.
    private final Deque<String> pending = new ArrayDeque<>();
    // Indices of thinking blocks still open (started, not yet stopped) on the client side.
    private final Set<Integer> thinkingBlocks = new HashSet<>();

    public AnthropicThinkingSignature(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Flowable<String> onPivotLines(Flowable<String> pivotLines) {
        // Lines are only inspected, never altered or dropped, so the backend stream passes through
        // unchanged.
        return pivotLines.doOnNext(this::readSignature);
    }

    @Override
    public Flowable<String> onClientFrames(Flowable<String> clientFrames) {
        // concatMapIterable keeps frame order while letting one input frame expand into two.
        return clientFrames.concatMapIterable(this::sign);
    }

    private void readSignature(String line) {
        // A line whose payload comes back null is skipped.
        JsonNode node = SseFrame.payloadOf(line, objectMapper);
        if (node == null || !PIVOT_ITEM_DONE.equals(node.path(TYPE_FIELD).asText())) {
            return;
        }
        JsonNode item = node.path("item");
        if (!PIVOT_REASONING.equals(item.path(TYPE_FIELD).asText())) {
            return;
        }
        // asText(null) yields null when the field is missing, so a reasoning item without a
        // signature adds nothing to the queue.
        String signature = item.path(PIVOT_SIGNATURE).asText(null);
        // Only a real signature is held, so a graft is never emitted for nothing.
        if (signature != null && !signature.isBlank()) {
            pending.add(signature);
        }
    }

    /** Passes one client frame on; a thinking {@code content_block_stop} with a pending
     *  signature becomes {@code [signature_delta frame, the stop frame itself]}. */
    private List<String> sign(String frame) {
        JsonNode node = SseFrame.payloadOf(frame, objectMapper);
        if (node == null) {
            return List.of(frame);
        }
        String type = node.path(TYPE_FIELD).asText();
        // A frame without an index reads as -1, which is still used as a set key.
        int index = node.path("index").asInt(-1);
        if (BLOCK_START.equals(type)) {
            if (THINKING.equals(node.path("content_block").path(TYPE_FIELD).asText())) {
                thinkingBlocks.add(index);
            }
            return List.of(frame);
        }
        // remove both checks that this index is an open thinking block and closes it. Stops of
        // text or tool blocks, and a repeated stop, therefore pass through.
        if (BLOCK_STOP.equals(type) && thinkingBlocks.remove(index)) {
            // Example: with pending ["sigA", "sigB"], the first thinking stop, at index 0, gets
            // sigA and a later one, at index 2, gets sigB, whatever their indices.
            String signature = pending.poll();
            if (signature == null) {
                return List.of(frame);
            }
            // The signature goes out as the block's last delta, just before its stop.
            return List.of(signatureFrame(index, signature), frame);
        }
        return List.of(frame);
    }

    private String signatureFrame(int index, String signature) {
        ObjectNode delta = objectMapper.createObjectNode();
        delta.put(TYPE_FIELD, "signature_delta");
        delta.put("signature", signature);
        ObjectNode event = objectMapper.createObjectNode();
        event.put(TYPE_FIELD, "content_block_delta");
        event.put("index", index);
        event.set("delta", delta);
        // Produces "event: content_block_delta", then a data line holding
        // {"type":"content_block_delta","index":0,"delta":{"type":"signature_delta","signature":...}},
        // then a blank line that ends the frame.
        return "event: " + "content_block_delta" + "\n" + DATA_PREFIX + " " + event + "\n\n";
    }
}
