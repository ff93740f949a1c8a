/*
 * Builds an Anthropic Messages response tree from an OpenAI Chat Completions response, reading
 * only the first choice. denormalizeDirect copies id and model and derives stop_reason from
 * finish_reason. It builds content from any _extra_content_blocks, followed by either narration
 * text plus tool_use blocks or a single text block. It then renames the usage counters, sets
 * stop_sequence, and finally copies every top-level field not listed in
 * KNOWN_OPENAI_RESPONSE_FIELDS. No state is kept between calls.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.NonNull;

/**
 * Converts an OpenAI Chat Completions response body back to Anthropic Messages format, so that
 * Anthropic native clients can consume the Gateway plugin output.
 */
@UtilityClass
public class AnthropicResponseDenormalizer {

  /**
   * Internal response field whose array of blocks is placed at the front of content. Because it is
   * listed as known, it is never copied out again.
   */
  private static final String EXTRA_CONTENT_BLOCKS_FIELD = "_extra_content_blocks";

  private static final Map<String, String> SCALAR_FIELDS = Map.of("id", "id", "model", "model");

  /** Top-level OpenAI response fields handled explicitly. Used to detect passthrough fields. */
  static final Set<String> KNOWN_OPENAI_RESPONSE_FIELDS =
      Stream.concat(
              SCALAR_FIELDS.keySet().stream(),
              Stream.of(
                  "object",
                  "created",
                  "choices",
                  "usage",
                  "stop_sequence",
                  EXTRA_CONTENT_BLOCKS_FIELD))
          .collect(Collectors.toUnmodifiableSet());

  public static ObjectNode denormalizeDirect(JsonNode openaiResponse, ObjectMapper mapper) {
    var anthropic = mapper.createObjectNode();

    SCALAR_FIELDS.forEach(
        (src, dst) -> {
          if (openaiResponse.has(src)) anthropic.set(dst, openaiResponse.get(src));
        });
    anthropic.put("type", "message");
    anthropic.put("role", "assistant");
    // Falls back to "stop" when there are no choices or finish_reason is missing or null, so
    // stop_reason is then end_turn.
    String finishReason = extractFinishReason(openaiResponse);
    anthropic.put("stop_reason", reverseMapStopReason(finishReason));

    var contentArray = mapper.createArrayNode();
    // Restore the extra content blocks carried in this field, then
    // append the text/tool_use blocks for this turn below.
    // The field is a known field so it does not leak as passthrough field into the final response.
    JsonNode extraBlocks = openaiResponse.path(EXTRA_CONTENT_BLOCKS_FIELD);
    if (extraBlocks.isArray()) {
      for (JsonNode block : extraBlocks) contentArray.add(block);
    }
    // tool_calls are read only when finish_reason is exactly "tool_calls"; with any other reason
    // only one text block is built.
    if ("tool_calls".equals(finishReason)) {
      String narration = extractContent(openaiResponse);
      // Empty narration adds no block, so content may hold only tool_use blocks.
      if (!narration.isEmpty()) {
        var textBlock = mapper.createObjectNode();
        textBlock.put("type", "text");
        textBlock.put("text", narration);
        contentArray.add(textBlock);
      }
      JsonNode toolCallsNode = openaiResponse.at("/choices/0/message/tool_calls");
      if (toolCallsNode.isArray()) {
        for (JsonNode tc : toolCallsNode) {
          var toolUse = mapper.createObjectNode();
          toolUse.put("type", "tool_use");
          toolUse.put("id", tc.path("id").asText());
          toolUse.put("name", tc.at("/function/name").asText());
          // Missing arguments default to "{}", so input becomes an empty object.
          String args = tc.at("/function/arguments").asText("{}");
          try {
            // Parses the argument string back into a tree: '{"city":"Paris"}' becomes the object
            // {"city":"Paris"}. Invalid JSON falls back to an empty object instead of failing the
            // response.
            toolUse.set("input", mapper.readTree(args));
          } catch (JsonProcessingException e) {
            toolUse.set("input", mapper.createObjectNode());
          }
          contentArray.add(toolUse);
        }
      }
    } else {
      // A text block is always added here, even when the content is null or missing and the text
      // is "".
      String content = extractContent(openaiResponse);
      var textBlock = mapper.createObjectNode();
      textBlock.put("type", "text");
      textBlock.put("text", content);
      contentArray.add(textBlock);
    }
    anthropic.set("content", contentArray);

    var usage = mapper.createObjectNode();
    // Renames the counters, so prompt_tokens 12 becomes input_tokens 12. Missing counters become
    // 0.
    usage.put("input_tokens", openaiResponse.at("/usage/prompt_tokens").asLong(0));
    usage.put("output_tokens", openaiResponse.at("/usage/completion_tokens").asLong(0));

    // Copies any other usage keys, such as total_tokens, under their OpenAI names. Missing usage
    // has no fields and adds nothing.
    openaiResponse
        .path("usage")
        .fields()
        .forEachRemaining(
            entry -> {
              String key = entry.getKey();
              if (!key.equals("prompt_tokens") && !key.equals("completion_tokens")) {
                usage.set(key, entry.getValue());
              }
            });
    anthropic.set("usage", usage);
    JsonNode stopSeq = openaiResponse.path("stop_sequence");
    // An explicit stop_sequence, even null, is kept; otherwise null is written, so the key is
    // always present.
    if (!stopSeq.isMissingNode()) {
      anthropic.set("stop_sequence", stopSeq);
    } else {
      anthropic.putNull("stop_sequence");
    }
    // Runs last, so an unknown top-level field that shares a name with an output key, such as
    // type, replaces the value set above.
    openaiResponse
        .fields()
        .forEachRemaining(
            entry -> {
              if (!KNOWN_OPENAI_RESPONSE_FIELDS.contains(entry.getKey())) {
                anthropic.set(entry.getKey(), entry.getValue());
              }
            });

    return anthropic;
  }

  private static @NonNull String extractContent(JsonNode response) {
    JsonNode choices = response.path("choices");
    if (choices.isArray() && !choices.isEmpty()) {
      // A null or missing message content yields "".
      return choices.get(0).at("/message/content").asText("");
    }
    return "";
  }

  private static @NonNull String extractFinishReason(JsonNode response) {
    JsonNode choices = response.path("choices");
    if (choices.isArray() && !choices.isEmpty()) {
      return choices.get(0).path("finish_reason").asText("stop");
    }
    return "stop";
  }

  /**
   * Any finish reason other than the three listed, including unknown values, maps to end_turn.
   */
  static @NonNull String reverseMapStopReason(String openaiReason) {
    return switch (openaiReason) {
      case "stop" -> "end_turn";
      case "length" -> "max_tokens";
      case "tool_calls" -> "tool_use";
      default -> "end_turn";
    };
  }
}
