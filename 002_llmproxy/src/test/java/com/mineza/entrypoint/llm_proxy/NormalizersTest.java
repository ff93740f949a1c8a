/*
 * Checks the request normalizers, which turn Anthropic and Gemini bodies into the chat completion
 * shape, and the denormalizers, which turn a chat completion back into the Anthropic, Gemini and
 * Responses shapes. canNormalize is checked against the field types that normalize reads, then one
 * rich body in each direction is traced through to selected fields.
 */
package com.mineza.entrypoint.llm_proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class NormalizersTest {

    private final ObjectMapper mapper = new ObjectMapper();

    private JsonNode json(String text) throws Exception {
        return mapper.readTree(text);
    }

    @Test
    void canNormalizeOnlyTheShapeNormalizeReads() throws Exception {
        assertTrue(AnthropicRequestNormalizer.canNormalize(json("{\"messages\": []}")));
        assertFalse(AnthropicRequestNormalizer.canNormalize(json("{\"messages\": \"hi\"}")));
        // A top-level array is refused even when its element has a messages array, so only an
        // object body qualifies.
        assertFalse(AnthropicRequestNormalizer.canNormalize(json("[{\"messages\": []}]")));
        assertTrue(GeminiRequestNormalizer.canNormalize(json("{\"contents\": []}")));
        assertFalse(GeminiRequestNormalizer.canNormalize(json("{\"messages\": []}")));
    }

    @Test
    void anthropicRequestBecomesChatRequestWithToolCallsAndResults() throws Exception {
        // These messages expand to five chat messages: system at 0, the plain user text at 1, the
        // assistant with its tool call at 2, the tool result at 3, and the mixed text and image
        // user turn at 4.
        JsonNode body = json("""
            {"model": "m", "max_tokens": 10, "system": [{"type": "text", "text": "sys"}],
             "tools": [{"name": "get", "description": "d", "input_schema": {"type": "object"}}],
             "messages": [
               {"role": "user", "content": "hi"},
               {"role": "assistant", "content": [{"type": "text", "text": "calling"},
                 {"type": "tool_use", "id": "t1", "name": "get", "input": {"a": 1}}]},
               {"role": "user", "content": [{"type": "tool_result", "tool_use_id": "t1", "content": "42"}]},
               {"role": "user", "content": [{"type": "text", "text": "and this?"},
                 {"type": "image", "source": {"type": "url", "url": "https://example.com/cat.png"}}]}]}
            """);
        JsonNode chat = AnthropicRequestNormalizer.normalize(body, mapper);
        assertEquals(10, chat.path("max_completion_tokens").asInt());
        assertEquals("system", chat.at("/messages/0/role").asText());
        assertEquals("sys", chat.at("/messages/0/content").asText());
        // The tool_use input object becomes a compact JSON string in the call's arguments.
        assertEquals("{\"a\":1}", chat.at("/messages/2/tool_calls/0/function/arguments").asText());
        assertEquals("tool", chat.at("/messages/3/role").asText());
        // A user turn that holds only a tool_result becomes a tool message, tied back to the call
        // by its id.
        assertEquals("t1", chat.at("/messages/3/tool_call_id").asText());
        assertEquals("get", chat.at("/tools/0/function/name").asText());
        // An image block with a URL source becomes an image_url part in the same position, after
        // the text part.
        assertEquals("https://example.com/cat.png", chat.at("/messages/4/content/1/image_url/url").asText());
    }

    @Test
    void geminiRequestTakesModelAndStreamingFromPath() throws Exception {
        // Gemini keeps the model and the streaming choice in the path, so normalize takes the path
        // as well as the body.
        JsonNode chat = GeminiRequestNormalizer.normalize(json("""
            {"contents": [{"role": "user", "parts": [{"text": "a"}, {"text": "b"}]}, {"role": "model", "parts": [{"text": "c"}]}],
             "generationConfig": {"maxOutputTokens": 5}}
            """), "/v1beta/models/g1:streamGenerateContent?alt=sse", mapper);
        assertEquals("g1", chat.path("model").asText());
        assertTrue(chat.path("stream").asBoolean());
        // The text parts of one content are joined without a separator, so a and b give ab, and
        // the model role becomes assistant.
        assertEquals("ab", chat.at("/messages/0/content").asText());
        assertEquals("assistant", chat.at("/messages/1/role").asText());
        assertEquals(5, chat.path("max_completion_tokens").asInt());
    }

    @Test
    void chatCompletionBecomesEachClientShape() throws Exception {
        JsonNode completion = json("""
            {"id": "c1", "object": "chat.completion", "model": "m",
             "choices": [{"message": {"role": "assistant", "content": "ok",
               "tool_calls": [{"id": "t1", "type": "function", "function": {"name": "get", "arguments": "{\\"a\\":1}"}}]},
               "finish_reason": "tool_calls"}],
             "usage": {"prompt_tokens": 3, "completion_tokens": 4}}
            """);
        // finish_reason tool_calls maps to stop_reason tool_use. The tool call follows the text at
        // content index 1, with its arguments string parsed back into an object.
        JsonNode anthropic = AnthropicResponseDenormalizer.denormalizeDirect(completion, mapper);
        assertEquals("tool_use", anthropic.path("stop_reason").asText());
        assertEquals("tool_use", anthropic.at("/content/1/type").asText());
        assertEquals(1, anthropic.at("/content/1/input/a").asInt());
        assertEquals(4, anthropic.at("/usage/output_tokens").asInt());

        JsonNode gemini = GeminiResponseDenormalizer.denormalizeDirect(completion, mapper);
        assertEquals("ok", gemini.at("/candidates/0/content/parts/0/text").asText());
        assertEquals(3, gemini.at("/usageMetadata/promptTokenCount").asInt());

        JsonNode responses = ResponsesDenormalizer.denormalizeDirect(completion, mapper);
        assertEquals("response", responses.path("object").asText());
        assertEquals("ok", responses.at("/output/0/content/0/text").asText());
    }
}
