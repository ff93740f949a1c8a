/*
 * Converts a canonical LlmRequest into protocol-neutral turns and tool definitions, and converts
 * turns back into canonical input items. Instructions become a leading system turn and each
 * supported input item becomes one turn. In reverse, each turn expands into at most one message
 * item plus one function-call item per tool call. Metadata moves between plain Java values and
 * JsonNode through the given ObjectMapper in both directions.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.reactive.api.context.llm.LlmContextPart;
import io.gravitee.gateway.reactive.api.context.llm.Role;
import io.gravitee.gateway.reactive.api.context.llm.Turn;
import io.gravitee.llmbridge4j.core.model.ToolSpec;
import io.gravitee.llmbridge4j.core.or.v1.model.ContentPart;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.gravitee.llmbridge4j.core.or.v1.model.HostedToolCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.ItemReferenceItem;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.MessageItem;
import io.gravitee.llmbridge4j.core.or.v1.model.ProviderItem;
import io.gravitee.llmbridge4j.core.or.v1.model.ReasoningItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Converts between the canonical request and language-neutral turns.
 */
@NullMarked
final class CanonicalTurns {

    private CanonicalTurns() {}

    /**
     * Blank instructions add no system turn, and items that toTurn maps to null are left out, so
     * the result can be shorter than the input list.
     */
    static List<Turn> toTurns(LlmRequest canonical, ObjectMapper mapper) {
        List<Turn> turns = new ArrayList<>();
        String instructions = canonical.instructions();
        if (instructions != null && !instructions.isBlank()) {
            turns.add(new Turn(Role.SYSTEM, instructions, null, null, List.of(), Map.of()));
        }
        for (Item item : canonical.input()) {
            Turn turn = toTurn(item, mapper);
            if (turn != null) {
                turns.add(turn);
            }
        }
        return List.copyOf(turns);
    }

    /**
     * Each tool keeps its name, description and parameters, plus the whole ToolSpec serialised to
     * a tree. Null or empty tools give an empty list.
     */
    static List<LlmContextPart.ToolDefinition> toToolDefinitions(LlmRequest canonical, ObjectMapper mapper) {
        List<ToolSpec> tools = canonical.tools();
        if (tools == null || tools.isEmpty()) {
            return List.of();
        }
        return tools.stream()
            .map(tool ->
                new LlmContextPart.ToolDefinition(tool.name(), tool.description(), tool.parameters(), mapper.valueToTree(tool))
            )
            .toList();
    }

    /**
     * Turns are expanded in order, and the flattened result is returned unmodifiable.
     */
    static List<Item> toItems(List<Turn> turns, ObjectMapper mapper) {
        List<Item> items = new ArrayList<>(turns.size());
        for (Turn turn : turns) {
            items.addAll(toItems(turn, mapper));
        }
        return List.copyOf(items);
    }

    /**
     * Turn metadata is converted once and attached to the message or tool output item, while each
     * tool call carries its own converted metadata.
     */
    private static List<Item> toItems(Turn turn, ObjectMapper mapper) {
        Map<String, JsonNode> metadata = toProviderMetadata(turn.metadata(), mapper);
        // A tool turn becomes a single function-call output tied to toolCallId, with null content
        // sent as an empty string. Any tool calls on that turn are ignored.
        if (Role.TOOL.equals(turn.role())) {
            return List.of(
                new FunctionCallOutputItem(
                    null,
                    turn.toolCallId(),
                    FunctionCallOutputValue.of(turn.content() == null ? "" : turn.content()),
                    null,
                    metadata
                )
            );
        }

        List<Item> items = new ArrayList<>();
        // Empty content produces no message item, so an assistant turn holding only tool calls
        // yields just function-call items, and a turn with neither yields nothing.
        if (turn.content() != null && !turn.content().isEmpty()) {
            items.add(
                new MessageItem(
                    null,
                    messageRole(turn.role()),
                    List.of(contentPart(turn.role(), turn.content())),
                    null,
                    null,
                    metadata
                )
            );
        }
        for (Turn.ToolCall toolCall : turn.toolCalls()) {
            items.add(
                new FunctionCallItem(
                    null,
                    toolCall.id(),
                    toolCall.name(),
                    toolCall.arguments() == null ? "" : toolCall.arguments(),
                    null,
                    toProviderMetadata(toolCall.metadata(), mapper)
                )
            );
        }
        return items;
    }

    private static ContentPart contentPart(@Nullable Role role, String content) {
        // Assistant text becomes output text; text of every other role becomes input text.
        return Role.ASSISTANT.equals(role)
            ? new ContentPart.OutputText(content, null, null, null)
            : new ContentPart.InputText(content, null);
    }

    /**
     * Matches the role value case-insensitively. A null role and any unrecognised value fall back
     * to USER.
     */
    private static MessageItem.Role messageRole(@Nullable Role role) {
        if (role == null) {
            return MessageItem.Role.USER;
        }
        return switch (role.value().toLowerCase(Locale.ROOT)) {
            case "system" -> MessageItem.Role.SYSTEM;
            case "assistant" -> MessageItem.Role.ASSISTANT;
            case "developer" -> MessageItem.Role.DEVELOPER;
            default -> MessageItem.Role.USER;
        };
    }

    /**
     * Maps one input item to a turn. Message roles become lowercased enum names and function calls
     * become assistant turns with one tool call named after the function. Outputs become tool
     * turns keyed by call id, reasoning becomes assistant text, and references, hosted tool calls
     * and provider items are dropped.
     */
    private static @Nullable Turn toTurn(Item item, ObjectMapper mapper) {
        return switch (item) {
            case MessageItem message ->
                new Turn(
                    Role.of(message.role().name().toLowerCase(Locale.ROOT)),
                    textOf(message.content()),
                    null,
                    null,
                    List.of(),
                    toTurnMetadata(message.providerMetadata(), mapper)
                );
            case FunctionCallItem call ->
                new Turn(
                    Role.ASSISTANT,
                    null,
                    call.name(),
                    null,
                    List.of(
                        new Turn.ToolCall(
                            call.callId(),
                            call.name(),
                            call.arguments(),
                            toTurnMetadata(call.providerMetadata(), mapper)
                        )
                    ),
                    Map.of()
                );
            case FunctionCallOutputItem output ->
                new Turn(
                    Role.TOOL,
                    output.outputValue().asText(),
                    null,
                    output.callId(),
                    List.of(),
                    toTurnMetadata(output.providerMetadata(), mapper)
                );
            case ReasoningItem reasoning ->
                new Turn(
                    Role.ASSISTANT,
                    reasoningText(reasoning),
                    null,
                    null,
                    List.of(),
                    toTurnMetadata(reasoning.providerMetadata(), mapper)
                );
            case ItemReferenceItem ignored -> null;
            case HostedToolCallItem ignored -> null;
            case ProviderItem ignored -> null;
        };
    }

    /**
     * Summary text comes before content text, each non-blank part on its own line; an item with
     * neither gives an empty string.
     */
    private static String reasoningText(ReasoningItem reasoning) {
        StringJoiner joiner = new StringJoiner("\n");
        appendText(joiner, reasoning.summary());
        appendText(joiner, reasoning.content());
        return joiner.toString();
    }

    private static void appendText(StringJoiner joiner, @Nullable List<ContentPart> parts) {
        if (parts == null) {
            return;
        }
        for (ContentPart part : parts) {
            String text = ContentPart.textOf(part);
            if (!text.isBlank()) {
                joiner.add(text);
            }
        }
    }

    /**
     * Unlike CanonicalDeltas.toTurn, a message with no text gives an empty string, not null.
     */
    private static String textOf(List<ContentPart> parts) {
        StringJoiner joiner = new StringJoiner("\n");
        appendText(joiner, parts);
        return joiner.toString();
    }

    /**
     * Null or empty input gives an empty map; otherwise JsonNode values become plain objects in
     * key order.
     */
    private static Map<String, Object> toTurnMetadata(@Nullable Map<String, JsonNode> providerMetadata, ObjectMapper mapper) {
        if (providerMetadata == null || providerMetadata.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, Object> converted = new LinkedHashMap<>(providerMetadata.size());
        providerMetadata.forEach((key, value) -> converted.put(key, mapper.convertValue(value, Object.class)));
        return converted;
    }

    /**
     * Returns null rather than an empty map when there is no metadata, so items built from
     * metadata-free turns carry none.
     */
    private static @Nullable Map<String, JsonNode> toProviderMetadata(Map<String, Object> metadata, ObjectMapper mapper) {
        if (metadata.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, JsonNode> converted = new LinkedHashMap<>(metadata.size());
        metadata.forEach((key, value) -> converted.put(key, mapper.valueToTree(value)));
        return converted;
    }
}
