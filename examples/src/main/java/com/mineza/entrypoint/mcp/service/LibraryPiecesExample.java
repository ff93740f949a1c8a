/*
 * Example for the library pieces of 001_agenttoagent, 003_mcp and 004_mcpproxy, doing the host's
 * part: a request with forwarded headers, a configuration read the way the gateway reads it.
 * It lives in the encoder's package because ToolCallBodyEncoder is package-private.
 */
package com.mineza.entrypoint.mcp.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.agent_to_agent.builder.GatewayUriBuilder;
import com.mineza.entrypoint.agent_to_agent.model.SseEvent;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.mcp.configuration.MCPEntrypointConnectorConfiguration;
import com.mineza.entrypoint.mcp_proxy.GenAITracingAttributes;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each piece once and prints its result, so the output shows what the host side sees with no
 * gateway running; any failure propagates out of main as an exception.
 */
public class LibraryPiecesExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The forwarded host lists two hosts, and GatewayUriBuilderTest shows that only the first
        // is used, along with the forwarded scheme and port; the null last argument means the
        // request has no body.
        var request = new ExampleRequest(HttpMethod.GET, "/agents/", "/", Map.of(
            "X-Forwarded-Proto", "https",
            "X-Forwarded-Host", "api.example.com, proxy.internal",
            "X-Forwarded-Port", "8443"), null);
        System.out.println("base URL:     " + GatewayUriBuilder.build(ExampleContext.of(request).request()));

        // The payload is given as UTF-8 bytes, and format() renders the whole event as text for
        // printing.
        SseEvent event = SseEvent.builder().id("1").event(SseEvent.EventType.MESSAGE)
            .data("{\"hello\":\"world\"}".getBytes(StandardCharsets.UTF_8)).build();
        System.out.print("SSE event:\n" + event.format());

        // The single tool maps to a POST with a form-encoded content type, which is read back
        // below to pick how the tool body is encoded.
        MCPEntrypointConnectorConfiguration configuration = new PluginConfigurationHelper(null, mapper).readConfiguration(
            MCPEntrypointConnectorConfiguration.class,
            """
            {"mcpPath": "/tools", "tools": [{
              "toolDefinition": {"name": "getUser", "description": "Reads a user",
                "inputSchema": {"type": "object", "properties": {"id": {"type": "string"}}},
                "annotations": {"title": "Get user", "readOnlyHint": true}},
              "gatewayMapping": {"http": {"method": "POST", "path": "/users/search",
                "contentType": "application/x-www-form-urlencoded"}}}]}
            """);
        System.out.println("MCP config:   path " + configuration.getMcpPath() + ", tools " + configuration.getTools());

        // LinkedHashMap keeps insertion order; the values cover a string with a space, a list, a
        // double and a null, so the printed body shows how the encoder treats each.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", "u 42");
        body.put("tag", List.of("a", "b"));
        body.put("score", 2.0);
        body.put("note", null);
        // getFirst() and the getter chain need the configuration above to hold a tool with an HTTP
        // mapping; with no tools, getFirst() throws.
        String contentType = configuration.getTools().getFirst().getGatewayMapping().getHttp().getContentType();
        System.out.println("tool body:    " + new ToolCallBodyEncoder(mapper).encode(body, contentType));

        System.out.println("tracing key:  " + GenAITracingAttributes.GEN_AI_TOOL_NAME.getInternalKey());
    }
}
