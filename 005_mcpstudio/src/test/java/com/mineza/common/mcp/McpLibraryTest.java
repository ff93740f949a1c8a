/*
 * Exercises the shared MCP library. It checks how protocol versions sort and are looked up, which
 * versions carry per-request metadata, and which methods each version allows. It also checks how
 * the JSON-RPC parser separates requests, notifications and errors, and what JSON the error and
 * response objects produce.
 */
package com.mineza.common.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.spec.McpMethods;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class McpLibraryTest {

    @Test
    void versionsOrderOldestToNewestAndOnlyTheNewestIsStateless() {
        // A TreeSet sorts by the versions' natural order, so three versions given out of order
        // must come back oldest to newest.
        assertEquals(List.of(McpProtocolVersion.V_2025_03_26, McpProtocolVersion.V_2025_06_18, McpProtocolVersion.V_2026_07_28),
            List.copyOf(new TreeSet<>(List.of(McpProtocolVersion.V_2026_07_28, McpProtocolVersion.V_2025_03_26, McpProtocolVersion.V_2025_06_18))));
        // of maps a known version string to its constant and returns null for an unknown one.
        assertEquals(McpProtocolVersion.V_2025_11_25, McpProtocolVersion.of("2025-11-25"));
        assertNull(McpProtocolVersion.of("2099-01-01"));
        // fromAttribute also returns null for a null attribute instead of failing.
        assertNull(McpProtocolVersion.fromAttribute(null));
        assertEquals(McpProtocolVersion.V_2026_07_28, McpProtocolVersion.fromAttribute("2026-07-28"));
        // Per-request metadata is expected under 2026-07-28 but not under 2025-11-25.
        assertTrue(McpProtocolVersion.V_2026_07_28.carriesPerRequestMetadata());
        assertFalse(McpProtocolVersion.V_2025_11_25.carriesPerRequestMetadata());
        // server/discover exists only under the newer version, while tools/list is already
        // available under the oldest.
        assertTrue(McpMethods.availableUnder("server/discover", McpProtocolVersion.V_2026_07_28));
        assertFalse(McpMethods.availableUnder("server/discover", McpProtocolVersion.V_2025_11_25));
        assertTrue(McpMethods.availableUnder("tools/list", McpProtocolVersion.V_2025_03_26));
    }

    @Test
    void parserTellsRequestsNotificationsAndErrorsApart() throws Exception {
        ParseMcpRequest request = GraviteeCommonMcpUtils.parseMcpClientRequest(
            "{\"jsonrpc\": \"2.0\", \"id\": \"a\", \"method\": \"resources/read\", \"params\": {\"uri\": \"file:///x\", \"name\": \"n\"}}");
        assertEquals("a", request.request().id());
        // For resources/read the method's name param is "uri", not the "name" field that the body
        // also carries.
        assertEquals("file:///x", GraviteeCommonMcpUtils.getMethodParamName(request.request()).orElseThrow());

        // A message without an id parses as a notification, with request() left null.
        ParseMcpRequest notification = GraviteeCommonMcpUtils.parseMcpClientRequest("{\"jsonrpc\": \"2.0\", \"method\": \"notifications/initialized\"}");
        assertNull(notification.request());
        assertEquals("notifications/initialized", notification.notification().method());

        // Malformed JSON gives -32700, and a valid JSON object with jsonrpc "1.0" gives -32600.
        assertEquals(-32700, GraviteeCommonMcpUtils.parseMcpClientRequest("{not json").error().error().code());
        ParseMcpRequest invalid = GraviteeCommonMcpUtils.parseMcpClientRequest("{\"jsonrpc\": \"1.0\", \"id\": 3, \"method\": \"ping\"}");
        assertEquals(-32600, invalid.error().error().code());
        // The error response keeps the request's id, which is 3 here.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":3,\"error\":{\"code\":-32600,\"message\":\"Invalid Request\"}}",
            GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(invalid.error()));
        // A null id is written out as an explicit null, while the null error field is left out.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":null,\"result\":{}}",
            GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(new JsonRpcResponse("2.0", null, Map.of(), null)));
    }
}
