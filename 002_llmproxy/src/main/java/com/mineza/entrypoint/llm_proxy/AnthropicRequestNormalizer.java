/*
 * Builds a new OpenAI Chat Completions request tree from an Anthropic Messages request tree, using
 * the given ObjectMapper for every new node. normalize copies model and the scalar fields, turns
 * system into leading system messages, and converts each message according to its role and block
 * types. It then translates tools and tool_choice, unless tool_choice has type "none".
 * extractPassthroughFields and normalize share only the fixed key sets and keep no other state, so
 * they can be called in any order.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

/**
 * Converts an Anthropic Messages API request body to OpenAI Chat Completions format.
 */
@UtilityClass
public class AnthropicRequestNormalizer {

  private static final Logger log = NodeLoggerFactory.getLogger(AnthropicRequestNormalizer.class);

  /**
   * Maps each Anthropic key to its OpenAI key; only max_tokens and stop_sequences are renamed, for
   * example max_tokens 1024 becomes max_completion_tokens 1024.
   */
  private static final Map<String, String> SCALAR_FIELDS =
      Map.of(
          "stream", "stream",
          "temperature", "temperature",
          "top_p", "top_p",
          "max_tokens", "max_completion_tokens",
          "stop_sequences", "stop");

  /** Top-level fields handled explicitly by normalize(). Used to detect passthrough fields. */
  static final Set<String> SCALAR_NORMALIZED_FIELDS =
      Stream.concat(
              SCALAR_FIELDS.keySet().stream(),
              Stream.of("model", "system", "messages", "tools", "tool_choice"))
          .collect(Collectors.toUnmodifiableSet());

  /**
   * Returns top-level Anthropic request fields not handled by {@link #normalize} — those will be
   * forwarded to OpenAI unchanged.
   */
  public static Map<String, JsonNode> extractPassthroughFields(JsonNode anthropicBody) {
    // LinkedHashMap keeps the request's field order.
    var passthrough = new LinkedHashMap<String, JsonNode>();
    // If the body is not an object, fields() yields nothing and the result is an empty map.
    anthropicBody
        .fields()
        .forEachRemaining(
            entry -> {
              if (!SCALAR_NORMALIZED_FIELDS.contains(entry.getKey())) {
                passthrough.put(entry.getKey(), entry.getValue());
              }
            });
    return passthrough;
  }

  /** Whether the body has the shape that {@link #normalize} reads: an object with a messages array. */
  public static boolean canNormalize(JsonNode anthropicBody) {
    return anthropicBody.isObject() && anthropicBody.path("messages").isArray();
  }

  public static ObjectNode normalize(JsonNode anthropicBody, ObjectMapper mapper) {
    var openai = mapper.createObjectNode();
    // A missing model reads as "", so the output always has a model key, which may be empty.
    openai.put("model", anthropicBody.path("model").asText());

    SCALAR_FIELDS.forEach(
        (src, dst) -> {
          // The value node is attached as it is, with no type or shape conversion, so the
          // stop_sequences array becomes the stop array.
          if (anthropicBody.has(src)) openai.set(dst, anthropicBody.get(src));
        });

    ArrayNode messages = mapper.createArrayNode();
    if (anthropicBody.has("system")) {
      JsonNode systemNode = anthropicBody.get("system");
      // has() is true for an explicit JSON null, so null is filtered here and produces no system
      // message.
      if (!systemNode.isNull() && !systemNode.isMissingNode()) {
        if (systemNode.isArray()) {
          // Each array block becomes its own system message, in order, and only its text is kept.
          // A block without text gives an empty system message.
          for (JsonNode block : systemNode) {
            messages.add(systemMessage(block.path("text").asText(), mapper));
          }
        } else {
          // A string system prompt passes through normalizeContent unchanged. A number or object
          // becomes "".
          messages.add(systemMessage(normalizeContent(systemNode, mapper).asText(), mapper));
        }
      }
    }
    JsonNode anthropicMessages = anthropicBody.path("messages");
    if (anthropicMessages.isArray()) {
      for (JsonNode msg : anthropicMessages) {
        // A missing or null role defaults to "user". Messages are appended after the system
        // entries, so system messages always come first.
        convertMessage(msg.path("role").asText("user"), msg.path("content"), messages, mapper);
      }
    }
    openai.set("messages", messages);

    // A missing tool_choice reads as "". Only "none" suppresses both tools and tool_choice.
    String toolChoiceType = anthropicBody.path("tool_choice").path("type").asText();
    if (!"none".equals(toolChoiceType)) {
      ArrayNode openaiTools = translateTools(anthropicBody.path("tools"), mapper);
      // An empty result, including one with every tool skipped, leaves the tools key out.
      if (!openaiTools.isEmpty()) {
        openai.set("tools", openaiTools);
      }
      JsonNode openaiToolChoice = translateToolChoice(anthropicBody.path("tool_choice"), mapper);
      // A null result means no tool_choice key is written, so the upstream default applies.
      if (openaiToolChoice != null) {
        openai.set("tool_choice", openaiToolChoice);
      }
    }

    return openai;
  }

  /**
   * Skips, without any log, each tool whose name is not a string or whose input_schema is not an
   * object. The schema node becomes the function's parameters unchanged.
   */
  private static ArrayNode translateTools(JsonNode tools, ObjectMapper mapper) {
    ArrayNode result = mapper.createArrayNode();
    if (!tools.isArray()) return result;
    for (JsonNode tool : tools) {
      JsonNode schema = tool.path("input_schema");
      if (!tool.path("name").isTextual() || !schema.isObject()) continue;

      ObjectNode function = mapper.createObjectNode();
      function.put("name", tool.path("name").asText());
      if (tool.hasNonNull("description")) {
        function.put("description", tool.path("description").asText());
      }
      function.set("parameters", schema);

      ObjectNode openaiTool = mapper.createObjectNode();
      openaiTool.put("type", "function");
      openaiTool.set("function", function);
      result.add(openaiTool);
    }
    return result;
  }

  private static JsonNode translateToolChoice(JsonNode toolChoice, ObjectMapper mapper) {
    // Only an object tool_choice is translated; a string or a missing value yields null.
    if (!toolChoice.isObject()) return null;
    return switch (toolChoice.path("type").asText()) {
      case "auto" -> mapper.getNodeFactory().textNode("auto");
      // Anthropic "any" (use some tool) maps to OpenAI "required".
      case "any" -> mapper.getNodeFactory().textNode("required");
      case "tool" -> {
        String name = toolChoice.path("name").asText();
        // A "tool" choice without a name yields null rather than a function entry with an empty
        // name.
        if (name.isEmpty()) yield null;
        ObjectNode function = mapper.createObjectNode();
        function.put("name", name);
        ObjectNode choice = mapper.createObjectNode();
        choice.put("type", "function");
        choice.set("function", function);
        yield choice;
      }
      default -> null; // e.g. "none": no forced tool choice
    };
  }

  private static ObjectNode systemMessage(String text, ObjectMapper mapper) {
    ObjectNode systemMsg = mapper.createObjectNode();
    systemMsg.put("role", "system");
    systemMsg.put("content", text);
    return systemMsg;
  }

  /**
   * Chooses one of three conversions. An assistant message with any tool_use block becomes one
   * assistant message with tool_calls. A user message with any tool_result block becomes one tool
   * message per result. Anything else becomes one plain message.
   */
  private static void convertMessage(String role, JsonNode content, ArrayNode out, ObjectMapper mapper) {
    if ("assistant".equals(role) && hasBlockType(content, "tool_use")) {
      // Anthropic assistant tool_use blocks -> OpenAI assistant tool_calls
      ObjectNode assistantMsg = mapper.createObjectNode();
      assistantMsg.put("role", "assistant");
      ArrayNode toolCalls = mapper.createArrayNode();
      StringBuilder text = new StringBuilder();
      // tool_use blocks become tool_calls in order. Text blocks are joined with newlines, and
      // other block types are dropped. With no text, content is "".
      for (JsonNode block : content) {
        if ("tool_use".equals(block.path("type").asText())) {
          toolCalls.add(toolCall(block, mapper));
        } else if ("text".equals(block.path("type").asText())) {
          if (!text.isEmpty()) text.append("\n");
          text.append(block.path("text").asText());
        }
      }
      assistantMsg.put("content", text.toString());
      assistantMsg.set("tool_calls", toolCalls);
      out.add(assistantMsg);
    } else if ("user".equals(role) && hasBlockType(content, "tool_result")) {
      // Anthropic user tool_result blocks -> one OpenAI tool message per block
      for (JsonNode block : content) {
        // Only tool_result blocks are emitted; other blocks in the same user message, such as
        // text, do not appear in the output.
        if ("tool_result".equals(block.path("type").asText())) {
          ObjectNode toolMsg = mapper.createObjectNode();
          toolMsg.put("role", "tool");
          // Carries the id that toolCall copied from the matching tool_use, which links each
          // result to its call.
          toolMsg.put("tool_call_id", block.path("tool_use_id").asText());
          toolMsg.put("content", toolResultText(block.path("content")));
          out.add(toolMsg);
        }
      }
    } else {
      // The role string is copied as it is, so any role other than assistant or user passes
      // through.
      ObjectNode openaiMsg = mapper.createObjectNode();
      openaiMsg.put("role", role);
      openaiMsg.set("content", normalizeContent(content, mapper));
      out.add(openaiMsg);
    }
  }

  private static ObjectNode toolCall(JsonNode toolUse, ObjectMapper mapper) {
    ObjectNode toolCall = mapper.createObjectNode();
    toolCall.put("id", toolUse.path("id").asText());
    toolCall.put("type", "function");
    ObjectNode function = mapper.createObjectNode();
    function.put("name", toolUse.path("name").asText());
    // OpenAI takes arguments as a JSON string, so an input object {"a":1} is serialized to the
    // text {"a":1}.
    function.put("arguments", toolUse.path("input").toString());
    toolCall.set("function", function);
    return toolCall;
  }

  /**
   * A string result is returned as it is. For an array, the text blocks are joined with newlines
   * and other blocks are dropped. Any other value gives "".
   */
  private static String toolResultText(JsonNode content) {
    if (content.isTextual()) return content.asText();
    if (content.isArray()) {
      var sb = new StringBuilder();
      for (JsonNode block : content) {
        if ("text".equals(block.path("type").asText())) {
          if (!sb.isEmpty()) sb.append("\n");
          sb.append(block.path("text").asText());
        }
      }
      return sb.toString();
    }
    return "";
  }

  private static boolean hasBlockType(JsonNode content, String type) {
    // Plain string content is never an array, so it always takes the plain-message path in
    // convertMessage.
    if (!content.isArray()) return false;
    for (JsonNode block : content) {
      if (type.equals(block.path("type").asText())) return true;
    }
    return false;
  }

  /**
   * Returns a text node when the content is a string or all text blocks, and an OpenAI parts array
   * when block types are mixed. Missing or unsupported values become "".
   */
  private static JsonNode normalizeContent(JsonNode content, ObjectMapper mapper) {
    if (content == null || content.isMissingNode()) {
      return mapper.getNodeFactory().textNode("");
    }
    if (content.isTextual()) {
      return content;
    }
    if (content.isArray()) {
      // If every block is text, they collapse to one string: blocks "a" and "b" give "a\nb". An
      // empty array also counts as all text and gives "".
      boolean allText = true;
      for (JsonNode block : content) {
        if (!"text".equals(block.path("type").asText())) {
          allText = false;
          break;
        }
      }
      if (allText) {
        var sb = new StringBuilder();
        for (JsonNode block : content) {
          if (!sb.isEmpty()) sb.append("\n");
          sb.append(block.path("text").asText());
        }
        return mapper.getNodeFactory().textNode(sb.toString());
      }
      ArrayNode openaiContentValues = mapper.createArrayNode();
      for (JsonNode block : content) {
        String type = block.path("type").asText();
        switch (type) {
          // In a mixed array, text blocks are added as is, since Anthropic and OpenAI text parts
          // share the type and text keys.
          case "text" -> openaiContentValues.add(block);
          case "image" -> {
            var openaiBlock = mapper.createObjectNode();
            openaiBlock.put("type", "image_url");
            var imageUrl = mapper.createObjectNode();
            JsonNode source = block.path("source");
            if (source.isObject() && "url".equals(source.path("type").asText())) {
              // A url source is passed on as its URL.
              imageUrl.put("url", source.path("url").asText());
            } else if (source.isObject()) {
              String mediaType = source.path("media_type").asText();
              String data = source.path("data").asText();
              // Builds a data URL, for example media_type image/png with data X gives
              // data:image/png;base64,X. A non-object source leaves image_url empty.
              imageUrl.put("url", "data:" + mediaType + ";base64," + data);
            }
            openaiBlock.set("image_url", imageUrl);
            openaiContentValues.add(openaiBlock);
          }
          default -> {
            // Each unknown block logs one warning and is kept unchanged in the parts array.
            log.warn("Unrecognized Anthropic content block type '{}', passing through as-is", type);
            openaiContentValues.add(block);
          }
        }
      }
      return openaiContentValues;
    }
    // Reached for numbers, booleans, objects and JSON null.
    return mapper.getNodeFactory().textNode("");
  }
}
