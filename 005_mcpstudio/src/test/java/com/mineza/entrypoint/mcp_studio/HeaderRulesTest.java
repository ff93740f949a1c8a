/*
 * Tests ToolHeaderParams.parse on a schema with a nested and a top-level header param, and on
 * schemas it must reject. It then drives RequestHeaderValidator.mismatch with header maps against
 * a tools/call body and a resources/read body. The helper builds real HttpHeaders, parses the body
 * with the library parser, and always validates against the same params() schema. Each assertion
 * therefore changes one header so that it shows one kind of mismatch.
 */
package com.mineza.entrypoint.mcp_studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import io.gravitee.gateway.api.http.HttpHeaders;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HeaderRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    /**
     * Region is nested under region.code, Limit sits at the top level, and q has no annotation, so
     * it is not a header param.
     */
    private static ToolHeaderParams params() throws Exception {
        return ToolHeaderParams.parse(json("""
            {"type": "object", "properties": {
              "region": {"type": "object", "properties": {"code": {"type": "string", "x-mcp-header": "Region"}}},
              "limit": {"type": "integer", "x-mcp-header": "Limit"}, "q": {"type": "string"}}}"""));
    }

    @Test
    void parseFindsNestedAnnotatedPropertiesWithTheirTypes() throws Exception {
        ToolHeaderParams params = params();
        // Each path lists the property names from the arguments root down to the value.
        assertEquals(Map.of("Region", List.of("region", "code"), "Limit", List.of("limit")), params.paths());
        assertEquals(Map.of("Region", "string", "Limit", "integer"), params.types());
        // Both a null schema and a schema without annotations give the NONE instance itself, not
        // an equal copy.
        assertSame(ToolHeaderParams.NONE, ToolHeaderParams.parse(null));
        assertSame(ToolHeaderParams.NONE, ToolHeaderParams.parse(json("{\"properties\": {\"q\": {\"type\": \"string\"}}}")));
    }

    @Test
    void parseRejectsInvalidAnnotations() {
        // The three schemas fail for different reasons: a space is not allowed in an HTTP token,
        // "Dup" and "dup" collide ignoring case, and an array cannot be a header.
        for (String schema : List.of(
            "{\"properties\": {\"a\": {\"type\": \"string\", \"x-mcp-header\": \"Bad Name\"}}}",
            "{\"properties\": {\"a\": {\"type\": \"string\", \"x-mcp-header\": \"Dup\"}, \"b\": {\"type\": \"number\", \"x-mcp-header\": \"dup\"}}}",
            "{\"properties\": {\"a\": {\"type\": \"array\", \"x-mcp-header\": \"List\"}}}")) {
            assertThrows(ToolHeaderParams.InvalidAnnotationException.class, () -> ToolHeaderParams.parse(json(schema)));
        }
    }

    /**
     * Every call is validated against the params() schema, so Limit and Region are always the
     * header params in play.
     */
    private static Optional<String> mismatch(Map<String, String> headers, String body) throws Exception {
        HttpHeaders httpHeaders = HttpHeaders.create();
        headers.forEach(httpHeaders::set);
        JsonRpcRequest request = GraviteeCommonMcpUtils.parseMcpClientRequest(body).request();
        return RequestHeaderValidator.mismatch(httpHeaders, request, params());
    }

    @Test
    void validatorReportsEachKindOfMismatch() throws Exception {
        // The call sets region.code to "EU" and gives no limit argument.
        String call = """
            {"jsonrpc": "2.0", "id": 1, "method": "tools/call", "params": {"name": "alerts", "arguments": {"region": {"code": "EU"}}}}""";
        // The plain header value and its base64 form must both be accepted for the same argument.
        assertEquals(Optional.empty(), mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "alerts", "Mcp-Param-Region", "EU"), call));
        assertEquals(Optional.empty(), mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "alerts", "Mcp-Param-Region", "=?base64?RVU=?="), call));
        // The cases in order: no Mcp-Method, the wrong method, no Mcp-Name, the wrong name, no
        // Region header, the wrong Region value, undecodable base64, and a Limit header with no
        // limit argument.
        assertTrue(mismatch(Map.of("Mcp-Name", "alerts", "Mcp-Param-Region", "EU"), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/list", "Mcp-Name", "alerts", "Mcp-Param-Region", "EU"), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Param-Region", "EU"), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "other", "Mcp-Param-Region", "EU"), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "alerts"), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "alerts", "Mcp-Param-Region", "US"), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "alerts", "Mcp-Param-Region", "=?base64?not*base64!?="), call).isPresent());
        assertTrue(mismatch(Map.of("Mcp-Method", "tools/call", "Mcp-Name", "alerts", "Mcp-Param-Region", "EU", "Mcp-Param-Limit", "5"), call).isPresent());

        // For resources/read, Mcp-Name is compared with params.uri.
        String read = "{\"jsonrpc\": \"2.0\", \"id\": 2, \"method\": \"resources/read\", \"params\": {\"uri\": \"file:///a\"}}";
        assertEquals(Optional.empty(), mismatch(Map.of("Mcp-Method", "resources/read", "Mcp-Name", "file:///a"), read));
        assertTrue(mismatch(Map.of("Mcp-Method", "resources/read", "Mcp-Name", "file:///b"), read).isPresent());
    }
}
