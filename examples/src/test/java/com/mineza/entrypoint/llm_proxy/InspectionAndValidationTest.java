/*
 * Tests the per-format LLM request inspectors and the payload validator on their own, without a
 * connector. Each context is a POST whose wire format is set by hand in ATTR_WIRE_FORMAT, and the
 * dispatcher chooses its inspector from that attribute. The dispatcher is built with three
 * formats, so any other format exercises its fallback. The validator checks the endpoint passed to
 * it, which need not match the context's format.
 */
package com.mineza.entrypoint.llm_proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.llm_proxy.llminspector.ClientFormatInspector;
import com.mineza.entrypoint.llm_proxy.llminspector.LlmRequestInspectors;
import com.mineza.entrypoint.llm_proxy.validation.PayloadValidator;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequestInspector.KindSemantic;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequestInspector.PromptQuery;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class InspectionAndValidationTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The path goes in the path-info position with the context path at /; the wire format is set
     * directly instead of being detected from the path.
     */
    private static DefaultExecutionContext context(String path, ClientFormat format) {
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/", path, Map.of(), null));
        ctx.setAttribute(LlmRequestInspectors.ATTR_WIRE_FORMAT, format);
        return ctx;
    }

    private static LlmRequestInspectors inspectors() {
        // OPEN_AI_CHAT is not registered here, which the fallback test relies on.
        return new LlmRequestInspectors(Map.of(
            ClientFormat.ANTHROPIC, new ClientFormatInspector(ClientFormat.ANTHROPIC, MAPPER),
            ClientFormat.GEMINI_NATIVE, new ClientFormatInspector(ClientFormat.GEMINI_NATIVE, MAPPER),
            ClientFormat.OPEN_AI_EMBEDDINGS, new ClientFormatInspector(ClientFormat.OPEN_AI_EMBEDDINGS, MAPPER)));
    }

    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    @Test
    void inspectorsReadModelKindStreamAndPromptPerFormat() throws Exception {
        var inspectors = inspectors();
        // For GEMINI_NATIVE the model is taken from the path segment before the colon, so the
        // body's model field is ignored, and a streamGenerateContent path marks a stream even with
        // an empty body.
        var gemini = context("/v1beta/models/g1:streamGenerateContent", ClientFormat.GEMINI_NATIVE);
        JsonNode geminiBody = json("{\"model\": \"ignored\", \"contents\": [{\"parts\": [{\"functionResponse\": {}}]}]}");
        assertEquals(Optional.of("g1"), inspectors.model(gemini, geminiBody));
        // A functionResponse part makes the request a TOOL_CALL.
        assertEquals(KindSemantic.TOOL_CALL, inspectors.kind(gemini, geminiBody));
        assertTrue(inspectors.isStream(gemini, Buffer.buffer("{}")));

        var anthropic = context("/v1/messages", ClientFormat.ANTHROPIC);
        // Two user turns, one with a text block and one with plain string content, surround an
        // assistant turn; USER_MESSAGES yields only the user texts, in order: hi, then again.
        String body = "{\"model\": \"m\", \"messages\": [{\"role\": \"user\", \"content\": [{\"type\": \"text\", \"text\": \"hi\"}]},"
            + " {\"role\": \"assistant\", \"content\": \"no\"}, {\"role\": \"user\", \"content\": \"again\"}]}";
        assertEquals(Optional.of("m"), inspectors.model(anthropic, json(body)));
        assertEquals(KindSemantic.PROMPT, inspectors.kind(anthropic, json(body)));
        // A tool_result block in a user message makes an ANTHROPIC request a TOOL_CALL.
        assertEquals(KindSemantic.TOOL_CALL, inspectors.kind(anthropic, json(
            "{\"messages\": [{\"role\": \"user\", \"content\": [{\"type\": \"tool_result\", \"tool_use_id\": \"t\"}]}]}")));
        // With no stream field in the body, the request is not a stream.
        assertFalse(inspectors.isStream(anthropic, Buffer.buffer(body)));
        assertEquals(List.of("hi", "again"), inspectors.prompt(anthropic, PromptQuery.USER_MESSAGES, Buffer.buffer(body)).blockingGet());

        // The embeddings format gives EMBEDDINGS even for an empty body.
        assertEquals(KindSemantic.EMBEDDINGS, inspectors.kind(context("/embeddings", ClientFormat.OPEN_AI_EMBEDDINGS), json("{}")));
    }

    @Test
    void dispatcherFallsBackWithoutARegisteredFormat() throws Exception {
        var chat = context("/chat/completions", ClientFormat.OPEN_AI_CHAT);
        // With no inspector for OPEN_AI_CHAT, kind falls back to PROMPT even though the role is
        // tool, and model is empty even though the body names one; through the connector, where
        // the format is handled, the same shape gives TOOL_CALL.
        assertEquals(KindSemantic.PROMPT, inspectors().kind(chat, json("{\"messages\": [{\"role\": \"tool\"}]}")));
        assertEquals(Optional.empty(), inspectors().model(chat, json("{\"model\": \"m\"}")));
    }

    @Test
    void payloadValidatorChecksEachFormatsRequiredFields() throws Exception {
        PayloadValidator validator = new PayloadValidator(MAPPER);
        var ctx = context("/chat/completions", ClientFormat.OPEN_AI_CHAT);
        // The endpoint constant passed in, not the context's format, decides which required fields
        // are checked.
        assertTrue(validator.validate(ctx, MediatedEndpoint.CHAT_COMPLETIONS_PATH,
            json("{\"model\": \"m\", \"messages\": [{\"role\": \"user\", \"content\": \"hi\"}]}")).valid());
        // A body with messages but no contents fails for the generate-content endpoint, and the
        // error message names the missing field.
        var invalid = validator.validate(ctx, MediatedEndpoint.GEMINI_GENERATE_CONTENT, json("{\"messages\": []}"));
        assertFalse(invalid.valid());
        assertTrue(invalid.getErrorMessage().contains("contents"));
    }
}
