package com.mineza.entrypoint.llm_proxy.provider.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.llmbridge4j.core.or.v1.model.ContentPart;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

/**
 * Preserves Anthropic's in-conversation {@code system} role through the pivot.
 *
 * <ol>
 *   <li>{@link #mark} relabels each in-conversation {@code system} message as
 *       {@code assistant} and prefixes its content with a single marker text block;</li>
 *   <li>{@link #restoreRole} finds the marked {@code assistant} items in the canonical
 *       input, drops the marker block and turns them back into {@code system} messages.</li>
 * </ol>
 *
 * A {@code system} message whose first block is literally a text block equal to the marker
 * cannot be told apart from a marked one.
 */
public final class AnthropicEmbeddedSystem {

    // NUL bytes keep the marker from matching ordinary message text.
    private static final String MARKER = "\0llmproxy:embedded-system\0";

    private static final String SYSTEM_ROLE = "system";

    /**
     * Returns a copy of {@code body} in which every {@code role:"system"} message in
     * {@code messages} is relabelled {@code assistant} and its content prefixed with the
     * marker block. The body itself is returned when there is no such message.
     */
    public static JsonNode mark(JsonNode body) {
        JsonNode messages = body.get("messages");
        if (!(body instanceof ObjectNode) || messages == null || !messages.isArray() || !hasEmbeddedSystem(messages)) {
            return body;
        }
        ObjectNode copy = body.deepCopy();
        for (JsonNode message : copy.get("messages")) {
            if (message instanceof ObjectNode m && SYSTEM_ROLE.equals(m.path("role").asText())) {
                ArrayNode markedContent = markedContent(m.get("content"));
                m.put("role", "assistant");
                m.set("content", markedContent);
            }
        }
        return copy;
    }

    /**
     * Restores marked {@code role:"assistant"} input items to {@code role:"system"}.
     * Returns the request unchanged when no input item is marked.
     */
    public static LlmRequest restoreRole(LlmRequest canonical) {
        List<Item> input = canonical.input();
        if (input == null || input.stream().noneMatch(AnthropicEmbeddedSystem::isMarked)) {
            return canonical;
        }
        return canonical.update(b -> b.mapInput(items -> items.stream().map(AnthropicEmbeddedSystem::restoreItem).toList()));
    }

    private static boolean hasEmbeddedSystem(JsonNode messages) {
        for (JsonNode m : messages) {
            if (SYSTEM_ROLE.equals(m.path("role").asText())) {
                return true;
            }
        }
        return false;
    }

    /** {@code [marker block, ...original blocks...]}; string content becomes one text block. */
    private static ArrayNode markedContent(JsonNode content) {
        ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        blocks.add(textBlock(MARKER));
        if (content != null && !content.isNull()) {
            if (content.isArray()) {
                content.forEach(blocks::add);
            } else {
                blocks.add(textBlock(content.asText("")));
            }
        }
        return blocks;
    }

    private static ObjectNode textBlock(String text) {
        return JsonNodeFactory.instance.objectNode().put("type", "text").put("text", text);
    }

    private static boolean isMarked(Item item) {
        return item instanceof MessageItem m
            && m.role() == MessageItem.Role.ASSISTANT
            && !m.content().isEmpty()
            && m.content().get(0) instanceof ContentPart.OutputText ot
            && MARKER.equals(ot.text());
    }

    /**
     * Drops the marker block, turns output text parts back into input text and sets the
     * role to {@code system}.
     */
    private static Item restoreItem(Item item) {
        if (!isMarked(item)) {
            return item;
        }
        MessageItem m = (MessageItem) item;
        List<ContentPart> rest = new ArrayList<>(m.content().size() - 1);
        for (ContentPart part : m.content().subList(1, m.content().size())) {
            rest.add(part instanceof ContentPart.OutputText ot ? new ContentPart.InputText(ot.text(), ot.providerMetadata()) : part);
        }
        return new MessageItem(m.id(), MessageItem.Role.SYSTEM, rest, m.status(), m.phase(), m.providerMetadata());
    }

    @Generated
    private AnthropicEmbeddedSystem() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
