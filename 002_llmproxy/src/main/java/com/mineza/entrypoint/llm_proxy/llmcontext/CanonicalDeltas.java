/*
 * Converts canonical response data into protocol-neutral Turn, StopReason, ErrorFrame and usage
 * values. A whole LlmResponse goes through toTurn, stopReason, failure and usage. A stream is
 * handled event by event. rememberToolName must see each OutputItemAdded or OutputItemDone before
 * that item's argument deltas, because toDelta reads tool names from the shared toolNames map by
 * item id. The partial turns from toDelta are then folded together with merge.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.reactive.api.context.llm.ErrorFrame;
import io.gravitee.gateway.reactive.api.context.llm.Role;
import io.gravitee.gateway.reactive.api.context.llm.StopReason;
import io.gravitee.gateway.reactive.api.context.llm.Turn;
import io.gravitee.llmbridge4j.core.model.Usage;
import io.gravitee.llmbridge4j.core.or.v1.model.ContentPart;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.IncompleteDetails;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;
import io.gravitee.llmbridge4j.core.or.v1.model.MessageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Projects canonical streaming and response events into the protocol-neutral completion model.
 */
@NullMarked
final class CanonicalDeltas {

    private CanonicalDeltas() {}

    /**
     * Builds one assistant turn from all output items. Non-blank text parts of every message are
     * joined with newlines, function calls become tool calls in output order, and other item kinds
     * are dropped. For example, messages "Hi" and "there" give "Hi\nthere", while no text at all
     * gives null content. Later message metadata overwrites earlier keys.
     */
    static Turn toTurn(LlmResponse canonical, ObjectMapper mapper) {
        StringJoiner text = new StringJoiner("\n");
        List<Turn.ToolCall> toolCalls = new ArrayList<>();
        Map<String, Object> metadata = Map.of();
        for (Item item : canonical.output()) {
            switch (item) {
                case MessageItem message -> {
                    for (ContentPart part : message.content()) {
                        String content = ContentPart.textOf(part);
                        if (!content.isBlank()) {
                            text.add(content);
                        }
                    }
                    metadata = merge(metadata, message.providerMetadata(), mapper);
                }
                case FunctionCallItem call -> toolCalls.add(
                    new Turn.ToolCall(
                        call.callId(),
                        call.name(),
                        call.arguments(),
                        convert(call.providerMetadata(), mapper)
                    )
                );
                default -> {}
            }
        }
        String content = text.length() == 0 ? null : text.toString();
        return new Turn(Role.ASSISTANT, content, null, null, List.copyOf(toolCalls), metadata);
    }

    /**
     * Maps one streaming event to a partial turn, or returns null for events carrying no text or
     * arguments. Text and refusal deltas both become assistant content. An argument delta becomes
     * a single tool call keyed by the item id, with its name taken from toolNames; the name is
     * null if rememberToolName never saw that item.
     */
    static @Nullable Turn toDelta(
        io.gravitee.llmbridge4j.core.or.v1.event.OrEvent event,
        Map<String, String> toolNames,
        ObjectMapper mapper
    ) {
        return switch (event) {
            case io.gravitee.llmbridge4j.core.or.v1.event.OrEvent.OutputTextDelta delta ->
                new Turn(Role.ASSISTANT, delta.delta(), null, null, List.of(), convert(delta.providerMetadata(), mapper));
            case io.gravitee.llmbridge4j.core.or.v1.event.OrEvent.RefusalDelta delta ->
                new Turn(Role.ASSISTANT, delta.delta(), null, null, List.of(), convert(delta.providerMetadata(), mapper));
            case io.gravitee.llmbridge4j.core.or.v1.event.OrEvent.FunctionCallArgumentsDelta delta ->
                new Turn(
                    Role.ASSISTANT,
                    null,
                    null,
                    null,
                    List.of(
                        new Turn.ToolCall(
                            delta.itemId(),
                            toolNames.get(delta.itemId()),
                            delta.delta(),
                            convert(delta.providerMetadata(), mapper)
                        )
                    ),
                    Map.of()
                );
            default -> null;
        };
    }

    static void rememberToolName(io.gravitee.llmbridge4j.core.or.v1.event.OrEvent event, Map<String, String> toolNames) {
        Item item =
            switch (event) {
                case io.gravitee.llmbridge4j.core.or.v1.event.OrEvent.OutputItemAdded added -> added.item();
                case io.gravitee.llmbridge4j.core.or.v1.event.OrEvent.OutputItemDone done -> done.item();
                default -> null;
            };
        // Items without an id are skipped because argument deltas are matched to names by that id.
        if (item instanceof FunctionCallItem call && call.id() != null) {
            toolNames.put(call.id(), call.name());
        }
    }

    /**
     * Folds a delta into the accumulated turn. Contents are concatenated with no separator, so
     * "Hel" then "lo" give "Hello", and an empty result becomes null. Tool calls with the same key
     * are combined, right's metadata overwrites left's, and role, name and toolCallId take right's
     * value unless it is null.
     */
    static Turn merge(Turn left, Turn right) {
        StringJoiner content = new StringJoiner("");
        if (left.content() != null) {
            content.add(left.content());
        }
        if (right.content() != null) {
            content.add(right.content());
        }
        LinkedHashMap<String, Turn.ToolCall> toolCalls = new LinkedHashMap<>();
        for (Turn.ToolCall call : left.toolCalls()) {
            toolCalls.put(key(call), call);
        }
        for (Turn.ToolCall call : right.toolCalls()) {
            // A tool call whose key already exists has its arguments appended, so fragments {"a":
            // and 1} combine into {"a":1}.
            toolCalls.merge(key(call), call, CanonicalDeltas::merge);
        }
        Map<String, Object> metadata = new LinkedHashMap<>(left.metadata());
        metadata.putAll(right.metadata());
        return new Turn(
            right.role() == null ? left.role() : right.role(),
            content.length() == 0 ? null : content.toString(),
            right.name() == null ? left.name() : right.name(),
            right.toolCallId() == null ? left.toolCallId() : right.toolCallId(),
            List.copyOf(toolCalls.values()),
            metadata
        );
    }

    /**
     * Keeps the first non-null id and name and concatenates arguments, treating null as empty.
     * Right's metadata is used only when it is not empty.
     */
    private static Turn.ToolCall merge(Turn.ToolCall left, Turn.ToolCall right) {
        return new Turn.ToolCall(
            left.id() == null ? right.id() : left.id(),
            left.name() == null ? right.name() : left.name(),
            (left.arguments() == null ? "" : left.arguments()) + (right.arguments() == null ? "" : right.arguments()),
            right.metadata().isEmpty() ? left.metadata() : right.metadata()
        );
    }

    /**
     * Calls are matched by id. Without an id, the name is the key, and a null name yields the
     * string "null".
     */
    private static String key(Turn.ToolCall call) {
        return call.id() != null ? call.id() : String.valueOf(call.name());
    }

    /**
     * Finish reasons that all collapse to StopReason.LENGTH, compared after lowercasing.
     */
    private static final java.util.Set<String> LENGTH_REASONS = java.util.Set.of(
        "length",
        "max_tokens",
        "max_output_tokens",
        "max_completion_tokens"
    );
    /**
     * Marker searched for anywhere in a response metadata key; the text after it becomes the error
     * attribute name.
     */
    private static final String ERROR_ATTRIBUTE = ":error_";
    private static final String PLACEHOLDER_ERROR_CODE = "error";

    /**
     * A completed response stops with TOOL_CALLS if any output item is a function call, and with
     * STOP otherwise. An incomplete response uses its incomplete reason, which is empty when no
     * details are present. Cancelled and in-progress responses have no stop reason.
     */
    static Optional<StopReason> stopReason(LlmResponse canonical) {
        return switch (canonical.status()) {
            case COMPLETED ->
                Optional.of(canonical.output().stream().anyMatch(FunctionCallItem.class::isInstance) ? StopReason.TOOL_CALLS : StopReason.STOP);
            case INCOMPLETE ->
                Optional.ofNullable(canonical.incompleteDetails())
                    .map(IncompleteDetails::reason)
                    .map(CanonicalDeltas::normalized);
            case FAILED -> Optional.of(StopReason.ERROR);
            case CANCELLED, IN_PROGRESS -> Optional.empty();
        };
    }

    /**
     * For example, "MAX_TOKENS" lowercases to max_tokens and gives LENGTH, while "content_filter"
     * is passed to StopReason.of unchanged.
     */
    private static StopReason normalized(String reason) {
        return LENGTH_REASONS.contains(reason.toLowerCase(Locale.ROOT)) ? StopReason.LENGTH : StopReason.of(reason);
    }

    /**
     * Produces a frame only when the response has an error. It combines the error's provider
     * metadata, the error code unless it is the generic "error" placeholder, and error attributes
     * from the response metadata; those attributes overwrite earlier keys of the same name.
     */
    static Optional<ErrorFrame> failure(LlmResponse canonical, ObjectMapper mapper) {
        return Optional.ofNullable(canonical.error()).map(error -> {
            LinkedHashMap<String, Object> metadata = new LinkedHashMap<>(convert(error.providerMetadata(), mapper));
            if (error.code() != null && !PLACEHOLDER_ERROR_CODE.equals(error.code())) {
                metadata.put("code", error.code());
            }
            // Error attributes carried in the response metadata are added to the frame metadata.
            metadata.putAll(errorAttributes(canonical.metadata(), mapper));
            return new ErrorFrame(StopReason.ERROR, error.message(), metadata);
        });
    }

    private static Map<String, Object> errorAttributes(@Nullable Map<String, JsonNode> metadata, ObjectMapper mapper) {
        if (metadata == null || metadata.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, JsonNode> attributes = new LinkedHashMap<>();
        metadata.forEach((key, value) -> {
            // For example, key "provider:error_type" yields attribute "type"; the first occurrence
            // of the marker decides.
            int marker = key.indexOf(ERROR_ATTRIBUTE);
            if (marker >= 0) {
                attributes.put(key.substring(marker + ERROR_ATTRIBUTE.length()), value);
            }
        });
        return convert(attributes, mapper);
    }

    /**
     * Input and output counts pass through, total tokens is widened to Long when present, and the
     * optional detailed counters go into the breakdown.
     */
    static Optional<io.gravitee.gateway.reactive.api.context.llm.LlmResponse.Usage> usage(LlmResponse canonical) {
        return Optional.ofNullable(canonical.usage()).map(usage ->
            new io.gravitee.gateway.reactive.api.context.llm.LlmResponse.Usage(
                usage.inputTokens(),
                usage.outputTokens(),
                usage.totalTokens() == null ? null : Long.valueOf(usage.totalTokens().longValue()),
                breakdown(usage)
            )
        );
    }

    private static Map<String, Long> breakdown(Usage usage) {
        LinkedHashMap<String, Long> breakdown = new LinkedHashMap<>();
        count(breakdown, "cached_input_tokens", usage.cachedInputTokens());
        count(breakdown, "input_audio_tokens", usage.inputAudioTokens());
        count(breakdown, "reasoning_tokens", usage.reasoningTokens());
        count(breakdown, "output_audio_tokens", usage.outputAudioTokens());
        count(breakdown, "accepted_prediction_tokens", usage.acceptedPredictionTokens());
        count(breakdown, "rejected_prediction_tokens", usage.rejectedPredictionTokens());
        if (usage.modalityTokens() != null) {
            // Per-modality counts get a "_tokens" suffix, so modality image with 12 tokens becomes
            // image_tokens=12. A resulting name equal to a fixed key replaces that key's count.
            usage.modalityTokens().forEach((modality, tokens) -> count(breakdown, modality + "_tokens", tokens));
        }
        // Only non-null counters appear, and Map.copyOf does not keep their insertion order.
        return Map.copyOf(breakdown);
    }

    private static void count(Map<String, Long> breakdown, String name, @Nullable Integer tokens) {
        if (tokens != null) {
            breakdown.put(name, tokens.longValue());
        }
    }

    /**
     * Returns the original map untouched when nothing converts; otherwise new keys overwrite
     * existing ones in a copy.
     */
    private static Map<String, Object> merge(
        Map<String, Object> metadata,
        @Nullable Map<String, JsonNode> providerMetadata,
        ObjectMapper mapper
    ) {
        Map<String, Object> converted = convert(providerMetadata, mapper);
        if (converted.isEmpty()) {
            return metadata;
        }
        LinkedHashMap<String, Object> merged = new LinkedHashMap<>(metadata);
        merged.putAll(converted);
        return merged;
    }

    /**
     * Null or empty input gives an empty immutable map. Otherwise each JsonNode becomes a plain
     * Java value such as a Map, List, String or number, in key order.
     */
    private static Map<String, Object> convert(@Nullable Map<String, JsonNode> providerMetadata, ObjectMapper mapper) {
        if (providerMetadata == null || providerMetadata.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, Object> converted = new LinkedHashMap<>(providerMetadata.size());
        providerMetadata.forEach((key, value) -> converted.put(key, mapper.convertValue(value, Object.class)));
        return converted;
    }
}
