/*
 * Rewrites an OpenAI chat-completion SSE byte stream into the Anthropic Messages event sequence.
 * denormalizeStream splits the bytes into SSE events, skips blank payloads and parses each JSON
 * chunk. It then hands the chunk, together with per-subscription mutable state, to
 * mapChunkToAnthropicEvents, which decides which content blocks to open, feed and close. The
 * shared state holds the running block index, the set of closed blocks, the OpenAI-to-Anthropic
 * tool index map, the usage counts and a finish reason that is held back until the [DONE]
 * sentinel, when message_delta and message_stop are emitted. The builder methods turn each event
 * into an "event:/data:" text buffer.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.common.sse.ChunkToSseEvent;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Transforms OpenAI SSE streaming chunks into Anthropic Messages SSE events.
 *
 * <p>OpenAI SSE chunks contain {@code choices[].delta} (partial content/tool_calls),
 * while Anthropic uses a structured event sequence: {@code message_start},
 * {@code content_block_start}, {@code content_block_delta} (text_delta / input_json_delta),
 * {@code content_block_stop}, {@code message_delta}, {@code message_stop}.</p>
 */
public final class AnthropicStreamingDenormalizer {

    private static final Logger log = NodeLoggerFactory.getLogger(AnthropicStreamingDenormalizer.class);

    /**
     * Matches the whole trimmed payload, and tolerates whitespace inside the brackets, so "[DONE]"
     * and "[ DONE ]" both end the message.
     */
    private static final Pattern DONE_SENTINEL = Pattern.compile("\\[\\s*DONE\\s*]");

    /**
     * Static warning key emitted when input_json_delta events target a closed
     * Anthropic block because the upstream OpenAI stream interleaved tool_calls
     * chunks across distinct tool indices.
     */
    public static final String WARN_DROPPED_TOOL_ARGS = "ANTHROPIC_STREAM_DROPPED_TOOL_ARGS";

    /**
     * Throws even when reached through reflection, so the class only ever exposes static methods.
     */
    private AnthropicStreamingDenormalizer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Converts a raw SSE byte stream from OpenAI into an SSE byte stream in Anthropic format.
     */
    public static Flowable<Buffer> denormalizeStream(
            Flowable<Buffer> sseBuffers,
            ObjectMapper mapper,
            HttpExecutionContext ctx) {

        // defer builds fresh state for every subscriber, so two subscriptions to the returned
        // Flowable never share block indices, token counts or the tool map.
        return Flowable.defer(() -> {
            // Mutable state for the duration of the stream
            AtomicInteger contentBlockIndex = new AtomicInteger(-1);
            // Block index -1 means no block is open yet, so the first incrementAndGet yields block
            // 0. Token counts start at zero and are replaced, not summed, by any positive usage
            // value in later chunks.
            AtomicLong inputTokens = new AtomicLong(0);
            AtomicLong outputTokens = new AtomicLong(0);
            AtomicReference<String> messageId = new AtomicReference<>();
            AtomicReference<String> model = new AtomicReference<>();
            AtomicBoolean firstChunkSeen = new AtomicBoolean(false);
            AtomicReference<String> currentBlockType = new AtomicReference<>();
            // Holds the most recent finish_reason. message_delta is emitted at [DONE] only if this
            // has been set.
            AtomicReference<String> stashedFinishReason = new AtomicReference<>();

            // OpenAI tool_call index → Anthropic content_block index mapping
            Map<Integer, Integer> toolCallIndexMap = new HashMap<>();
            // Anthropic content_block indices already closed via content_block_stop.
            // Used to detect upstream interleaving where an input_json_delta arrives
            // for a tool block that has been implicitly closed by another tool's
            // content_block_start under serial block-open semantics.
            Set<Integer> closedBlocks = new HashSet<>();

            // concatMap handles one event at a time and keeps the output in input order. The plain
            // HashMap and HashSet captured here depend on that sequential access.
            return ChunkToSseEvent.chunkToEvent(sseBuffers).concatMap(event -> {
                try {
                    String data = event.data();
                    // SSE events without data, such as comment or keep-alive lines, produce no
                    // output.
                    if (data == null || data.isBlank()) {
                        return Flowable.empty();
                    }

                    String trimmed = data.trim();
                    // At [DONE] a message_delta is emitted only if a finish reason was stashed,
                    // and message_stop is always emitted. Blocks are not closed here; they are
                    // closed when finish_reason arrives.
                    if (DONE_SENTINEL.matcher(trimmed).matches()) {
                        List<Buffer> finalEvents = new ArrayList<>();
                        String reason = stashedFinishReason.get();
                        if (reason != null) {
                            // The token counts read here include any usage chunk that arrived
                            // after finish_reason but before [DONE].
                            finalEvents.add(buildMessageDelta(mapper,
                                    AnthropicResponseDenormalizer.reverseMapStopReason(reason),
                                    inputTokens.get(), outputTokens.get()));
                        }
                        finalEvents.add(formatSseBuffer("message_stop",
                                mapper.createObjectNode().put("type", "message_stop"), mapper));
                        return Flowable.fromIterable(finalEvents);
                    }

                    // readTree throws on malformed JSON. The catch below turns that into a skipped
                    // event instead of a failed stream.
                    JsonNode chunk = mapper.readTree(trimmed);
                    return mapChunkToAnthropicEvents(
                            chunk, mapper, contentBlockIndex, inputTokens, outputTokens,
                            messageId, model, firstChunkSeen, currentBlockType,
                            stashedFinishReason, toolCallIndexMap, closedBlocks, ctx);
                } catch (Exception e) {
                    // Any exception raised while parsing or mapping drops only this event, and the
                    // stream carries on with the next one.
                    ctx.withLogger(log).debug("Failed to parse SSE chunk, skipping", e);
                    return Flowable.empty();
                }
            });
        });
    }

    private static Flowable<Buffer> mapChunkToAnthropicEvents(
            JsonNode chunk,
            ObjectMapper mapper,
            AtomicInteger contentBlockIndex,
            AtomicLong inputTokens,
            AtomicLong outputTokens,
            AtomicReference<String> messageId,
            AtomicReference<String> model,
            AtomicBoolean firstChunkSeen,
            AtomicReference<String> currentBlockType,
            AtomicReference<String> stashedFinishReason,
            Map<Integer, Integer> toolCallIndexMap,
            Set<Integer> closedBlocks,
            HttpExecutionContext ctx) {

        // Capture metadata from first chunk
        if (chunk.has("id")) {
            // compareAndSet keeps the first id and model seen, so later chunks cannot overwrite
            // them.
            messageId.compareAndSet(null, chunk.path("id").asText());
        }
        if (chunk.has("model")) {
            model.compareAndSet(null, chunk.path("model").asText());
        }

        // Capture usage if present
        JsonNode usage = chunk.path("usage");
        if (!usage.isMissingNode()) {
            // Only positive values are stored, so a later usage object with zeros or missing
            // fields does not erase earlier counts.
            long pt = usage.path("prompt_tokens").asLong(0);
            if (pt > 0) inputTokens.set(pt);
            long ct = usage.path("completion_tokens").asLong(0);
            if (ct > 0) outputTokens.set(ct);
        }

        JsonNode choices = chunk.path("choices");
        // Chunks without choices, such as a trailing usage-only chunk, emit nothing. They also do
        // not trigger message_start, although their id, model and usage were already captured
        // above.
        if (!choices.isArray() || choices.isEmpty()) {
            return Flowable.empty();
        }

        // Only the first choice is translated; any other choices are ignored.
        JsonNode choice = choices.get(0);
        JsonNode delta = choice.path("delta");
        // Both a JSON null and an absent finish_reason give null: asText(null) on a missing node
        // returns the default.
        String finishReason = choice.path("finish_reason").isNull()
                ? null : choice.path("finish_reason").asText(null);

        List<Buffer> events = new ArrayList<>();

        // Emit message_start on first chunk with choices
        if (firstChunkSeen.compareAndSet(false, true)) {
            // The first chunk that has choices emits message_start. Its input_tokens reflects only
            // the usage seen so far, which is often 0.
            events.add(buildMessageStart(mapper, messageId.get(), model.get(), inputTokens.get()));
        }

        // Text delta
        if (delta.has("content") && !delta.path("content").asText("").isEmpty()) {
            // Consecutive text deltas reuse the open text block. A switch from any other type
            // closes the current block and opens a new one, so text, tool, text yields blocks 0
            // (text), 1 (tool_use) and 2 (text).
            if (!"text".equals(currentBlockType.get())) {
                // Close previous block if open
                if (contentBlockIndex.get() >= 0) {
                    events.add(buildContentBlockStop(mapper, contentBlockIndex.get()));
                    closedBlocks.add(contentBlockIndex.get());
                }
                // Start new text block
                int idx = contentBlockIndex.incrementAndGet();
                currentBlockType.set("text");
                events.add(buildContentBlockStart(mapper, idx, "text", null, null));
            }
            events.add(buildTextDelta(mapper, contentBlockIndex.get(), delta.path("content").asText()));
        }

        // Tool call deltas
        JsonNode toolCalls = delta.path("tool_calls");
        if (toolCalls.isArray()) {
            for (JsonNode tc : toolCalls) {
                // A missing index defaults to 0, so unindexed tool_calls all share one mapping
                // entry.
                int openaiIndex = tc.path("index").asInt(0);
                JsonNode function = tc.path("function");

                // A non-empty name always starts a new tool_use block, closing the current block
                // even if it is another tool. The map then points this OpenAI index at the new
                // block; a repeated name for the same index remaps it to the newest block.
                if (function.has("name") && !function.path("name").asText("").isEmpty()) {
                    // New tool call start
                    if (contentBlockIndex.get() >= 0) {
                        events.add(buildContentBlockStop(mapper, contentBlockIndex.get()));
                        closedBlocks.add(contentBlockIndex.get());
                    }
                    int idx = contentBlockIndex.incrementAndGet();
                    currentBlockType.set("tool_use");
                    toolCallIndexMap.put(openaiIndex, idx);

                    String toolId = tc.path("id").asText();
                    String toolName = function.path("name").asText();
                    events.add(buildContentBlockStart(mapper, idx, "tool_use", toolId, toolName));
                }

                // Argument fragments
                if (function.has("arguments") && !function.path("arguments").asText("").isEmpty()) {
                    // Defensive guard: if the upstream OpenAI stream interleaved
                    // tool_calls chunks across distinct indices, the
                    // toolCallIndexMap lookup may land on a block that is already
                    // closed (Anthropic enforces serial block-open). Drop the
                    // delta with a warning rather than emitting an event that
                    // would defeat the closed-block guarantee.
                    int anthropicIdx = toolCallIndexMap.getOrDefault(openaiIndex, contentBlockIndex.get());
                    // If the OpenAI index was never mapped, the lookup falls back to the current
                    // block. Example: tool 0 opens block 0, then tool 1 opens block 1 and closes
                    // block 0. A later argument fragment for tool 0 maps to block 0, which is in
                    // closedBlocks, so it is dropped.
                    if (closedBlocks.contains(anthropicIdx)) {
                        String partial = function.path("arguments").asText();
                        ctx.withLogger(log).warn(
                                "Dropping input_json_delta for closed Anthropic block "
                                        + "index {} (OpenAI tool index {}); upstream "
                                        + "interleaved tool_calls chunks across indices, "
                                        + "partial fragment lost ({} chars)",
                                anthropicIdx, openaiIndex, partial.length());
                        // Reports the drop on the execution context under WARN_DROPPED_TOOL_ARGS.
                        // The log line gives only the fragment's length, never its content.
                        ctx.warnWith(new ExecutionWarn(WARN_DROPPED_TOOL_ARGS)
                                .message("Dropped input_json_delta for closed Anthropic block (OpenAI tool index "
                                        + openaiIndex + "); upstream interleaved tool_calls chunks across indices."));
                        // continue skips only this tool entry; any other tool_calls in the same
                        // chunk are still processed.
                        continue;
                    }
                    events.add(buildInputJsonDelta(mapper, anthropicIdx,
                            function.path("arguments").asText()));
                }
            }
        }

        // Finish reason — close block and stash reason for final emission after [DONE]
        if (finishReason != null) {
            // Closes the open block once and clears the block type, so a text delta that follows
            // opens a fresh block. A later finish_reason overwrites the one stashed earlier.
            if (contentBlockIndex.get() >= 0 && !closedBlocks.contains(contentBlockIndex.get())) {
                events.add(buildContentBlockStop(mapper, contentBlockIndex.get()));
                closedBlocks.add(contentBlockIndex.get());
                currentBlockType.set(null);
            }
            stashedFinishReason.set(finishReason);
        }

        return events.isEmpty() ? Flowable.empty() : Flowable.fromIterable(events);
    }

    // --- Anthropic SSE event builders ---

    private static Buffer buildMessageStart(ObjectMapper mapper, String id, String modelName,
                                             long promptTokens) {
        ObjectNode message = mapper.createObjectNode();
        // These fallbacks apply when no id or model was seen before the first chunk with choices.
        message.put("id", id != null ? id : "msg_unknown");
        message.put("type", "message");
        message.put("role", "assistant");
        message.set("content", mapper.createArrayNode());
        message.put("model", modelName != null ? modelName : "unknown");
        message.putNull("stop_reason");
        message.putNull("stop_sequence");
        ObjectNode msgUsage = mapper.createObjectNode();
        msgUsage.put("input_tokens", promptTokens);
        // output_tokens starts at 0 here; the final count is sent later in message_delta.
        msgUsage.put("output_tokens", 0);
        message.set("usage", msgUsage);

        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("type", "message_start");
        envelope.set("message", message);

        return formatSseBuffer("message_start", envelope, mapper);
    }

    private static Buffer buildContentBlockStart(ObjectMapper mapper, int index, String type,
                                                  String id, String name) {
        ObjectNode contentBlock = mapper.createObjectNode();
        contentBlock.put("type", type);
        if ("text".equals(type)) {
            contentBlock.put("text", "");
        } else if ("tool_use".equals(type)) {
            // A missing tool id or name becomes an empty string. input starts as an empty object,
            // and clients assemble the arguments from the input_json_delta fragments that follow.
            contentBlock.put("id", id != null ? id : "");
            contentBlock.put("name", name != null ? name : "");
            contentBlock.set("input", mapper.createObjectNode());
        }

        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("type", "content_block_start");
        envelope.put("index", index);
        envelope.set("content_block", contentBlock);

        return formatSseBuffer("content_block_start", envelope, mapper);
    }

    private static Buffer buildTextDelta(ObjectMapper mapper, int index, String text) {
        ObjectNode delta = mapper.createObjectNode();
        delta.put("type", "text_delta");
        delta.put("text", text);

        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("type", "content_block_delta");
        envelope.put("index", index);
        envelope.set("delta", delta);

        return formatSseBuffer("content_block_delta", envelope, mapper);
    }

    private static Buffer buildInputJsonDelta(ObjectMapper mapper, int index, String partialJson) {
        ObjectNode delta = mapper.createObjectNode();
        delta.put("type", "input_json_delta");
        delta.put("partial_json", partialJson);

        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("type", "content_block_delta");
        envelope.put("index", index);
        envelope.set("delta", delta);

        return formatSseBuffer("content_block_delta", envelope, mapper);
    }

    private static Buffer buildContentBlockStop(ObjectMapper mapper, int index) {
        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("type", "content_block_stop");
        envelope.put("index", index);

        return formatSseBuffer("content_block_stop", envelope, mapper);
    }

    private static Buffer buildMessageDelta(ObjectMapper mapper, String stopReason,
                                             long inTokens, long outTokens) {
        ObjectNode delta = mapper.createObjectNode();
        // stop_reason receives the value already mapped by the caller from the stashed OpenAI
        // finish reason.
        delta.put("stop_reason", stopReason);
        delta.putNull("stop_sequence");
        ObjectNode deltaUsage = mapper.createObjectNode();
        deltaUsage.put("input_tokens", inTokens);
        deltaUsage.put("output_tokens", outTokens);

        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("type", "message_delta");
        envelope.set("delta", delta);
        envelope.set("usage", deltaUsage);

        return formatSseBuffer("message_delta", envelope, mapper);
    }

    /**
     * Every event is written as "event: <type>\ndata: <json>" followed by a blank line that ends
     * the SSE event. If serialization fails, an empty JSON object is sent so the event sequence
     * keeps its shape.
     */
    private static Buffer formatSseBuffer(String eventType, ObjectNode data, ObjectMapper mapper) {
        try {
            return Buffer.buffer("event: " + eventType + "\ndata: " + mapper.writeValueAsString(data) + "\n\n");
        } catch (Exception e) {
            return Buffer.buffer("event: " + eventType + "\ndata: {}\n\n");
        }
    }
}
