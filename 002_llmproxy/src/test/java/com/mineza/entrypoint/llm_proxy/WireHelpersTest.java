/*
 * Checks the wire helpers: the size cap of the zstd decompressor, reading and rewriting of SSE
 * frames, the OpenAI error envelope, and the tool call finders for OpenAI chat and Anthropic
 * bodies and stream frames.
 */
package com.mineza.entrypoint.llm_proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdOutputStream;
import com.mineza.entrypoint.llm_proxy.exception.PayloadTooLargeException;
import com.mineza.entrypoint.llm_proxy.provider.anthropic.AnthropicToolCallSites;
import com.mineza.entrypoint.llm_proxy.provider.openai.OpenAiChatToolCallSites;
import com.mineza.entrypoint.llm_proxy.utils.ZstdDecompressor;

import io.gravitee.gateway.api.buffer.Buffer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class WireHelpersTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void zstdDecompressorEnforcesItsCapWithOrWithoutDeclaredSize() throws Exception {
        byte[] plain = "x".repeat(20_000).getBytes();
        Buffer declared = Buffer.buffer(Zstd.compress(plain));
        // The cap is inclusive: 20,000 output bytes pass under a 20,000 cap, and the same frame is
        // refused under a 10,000 cap.
        assertEquals(20_000, new ZstdDecompressor(20_000).decompress(declared).length());
        assertThrows(PayloadTooLargeException.class, () -> new ZstdDecompressor(10_000).decompress(declared));

        // A frame written through ZstdOutputStream covers the case without a declared size, and
        // the 10,000 cap must still reject it.
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        try (ZstdOutputStream out = new ZstdOutputStream(streamed)) {
            out.write(plain);
        }
        assertThrows(PayloadTooLargeException.class,
            () -> new ZstdDecompressor(10_000).decompress(Buffer.buffer(streamed.toByteArray())));
    }

    @Test
    void sseFrameReadsJoinedDataLinesAndRewritesKeepingEvent() {
        // The two data lines join with a newline into {"a":\n1}, which parses to a = 1.
        String frame = "event: delta\nid: 3\ndata: {\"a\":\ndata: 1}\n\n";
        JsonNode payload = SseFrame.payloadOf(frame, mapper);
        assertEquals(1, payload.path("a").asInt());
        // The [DONE] end marker and a frame that holds only a comment carry no JSON payload, so
        // both give null.
        assertNull(SseFrame.payloadOf("data: [DONE]\n\n", mapper));
        assertNull(SseFrame.payloadOf(": keep-alive\n\n", mapper));
        // Rewriting keeps the event line, drops the id line, and replaces all data lines with one
        // line for the new payload.
        assertEquals("event: delta\ndata: {\"b\":2}\n\n", SseFrame.rewrite(frame, mapper.createObjectNode().put("b", 2)));
    }

    @Test
    void clientErrorsRenderTheOpenAiEnvelope() {
        assertEquals("{\"error\":{\"message\":\"bad\",\"type\":\"invalid_request_error\",\"param\":null,\"code\":\"x\"}}",
            ClientErrors.openAi("bad", null, "x"));
    }

    @Test
    void toolCallSitesFindCallsInBodiesAndFrames() throws Exception {
        JsonNode chat = mapper.readTree("""
            {"choices": [{"message": {"tool_calls": [{"id": "1", "function": {"name": "f"}}, 7]}}]}""");
        List<ObjectNode> chatCalls = OpenAiChatToolCallSites.INSTANCE.inBody(chat);
        assertEquals(1, chatCalls.size());
        assertEquals("f", OpenAiChatToolCallSites.INSTANCE.nameOf(chatCalls.getFirst()));
        assertEquals(1, OpenAiChatToolCallSites.INSTANCE.inFrame(mapper.readTree("""
            {"choices": [{"delta": {"tool_calls": [{"index": 0}]}}]}""")).size());

        JsonNode anthropic = mapper.readTree("""
            {"content": [{"type": "text"}, {"type": "tool_use", "name": "g"}]}""");
        assertEquals("g", AnthropicToolCallSites.INSTANCE.nameOf(AnthropicToolCallSites.INSTANCE.inBody(anthropic).getFirst()));
        assertEquals(1, AnthropicToolCallSites.INSTANCE.inFrame(mapper.readTree("""
            {"type": "content_block_start", "content_block": {"type": "tool_use"}}""")).size());
        // Only a content_block_start frame opens a tool_use block; a delta frame with the same
        // block yields nothing.
        assertEquals(0, AnthropicToolCallSites.INSTANCE.inFrame(mapper.readTree("""
            {"type": "content_block_delta", "content_block": {"type": "tool_use"}}""")).size());
        // NONE finds no calls, even in a body that has them.
        assertEquals(List.of(), ToolCallSites.NONE.inBody(chat));
    }
}
