/*
 * Exercises McpStudioEntrypointConnector as an MCP server that answers JSON-RPC POSTs for one
 * endpoint group named weather. The API's single endpoint declares two tools, one with an alias
 * and one whose parameter is marked for a header, and each request runs handleRequest and then
 * handleResponse. Many requests are answered by the connector itself, which interrupts the chain,
 * and the tests then read the reply body, status and attributes. Sessionful protocol versions need
 * an Mcp-Session-Id header, while the STATELESS version is checked against the Mcp-* request
 * headers instead.
 */
package com.mineza.entrypoint.mcp_studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleRequest;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.core.component.CustomComponentProvider;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class McpStudioEntrypointConnectorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Headers of an established session: a session id and a sessionful protocol version.
     */
    private static final Map<String, String> SESSION = Map.of("Mcp-Session-Id", "s1", "MCP-Protocol-Version", "2025-06-18");
    /**
     * A version the connector handles statelessly; initialize does not agree to it and answers
     * with a sessionful version instead.
     */
    private static final String STATELESS = "2026-07-28";

    /**
     * The Api is put into the deployment context's component provider, where the connector finds
     * the weather group and its tool specification; the configuration argument is the connector's
     * own JSON, in which supportedProtocolVersions narrows the accepted versions.
     */
    private static McpStudioEntrypointConnector connector(String configuration) {
        Endpoint endpoint = new Endpoint();
        endpoint.setConfiguration("""
            {"specification": {"tools": [{"name": "get_forecast", "alias": "forecast"},
              {"name": "alerts", "inputSchema": {"properties": {"region": {"type": "string", "x-mcp-header": "Region"}}}}]}}""");
        EndpointGroup group = new EndpointGroup();
        group.setName("weather");
        group.setEndpoints(List.of(endpoint));
        Api api = new Api();
        api.setEndpointGroups(List.of(group));
        CustomComponentProvider components = new CustomComponentProvider();
        components.add(Api.class, api);
        return new McpStudioEntrypointConnectorFactory(new PluginConfigurationHelper(null, MAPPER))
            .createConnector(new DefaultDeploymentContext().componentProvider(components), configuration);
    }

    /**
     * Connector with an empty configuration, accepting the versions that server/discover lists
     * below.
     */
    private final McpStudioEntrypointConnector connector = connector("{}");

    /** A request through handleRequest and handleResponse, with the version the gateway negotiated. */
    private DefaultExecutionContext send(McpStudioEntrypointConnector connector, Map<String, String> headers, String body) {
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/mcp/", "/", headers, Buffer.buffer(body)));
        // The version from the header is copied into the internal attribute that errorStatus
        // reads, and tracing is enabled for the tracing-attribute checks.
        ctx.setInternalAttribute("mcp.protocol.version", headers.get("MCP-Protocol-Version"));
        ctx.setInternalAttribute("analytics.tracing.enabled", true);
        try {
            // When the connector answers locally it throws InterruptionException, which is
            // swallowed here so the test can read the reply the connector wrote.
            connector.handleRequest(ctx).andThen(connector.handleResponse(ctx)).blockingAwait();
        } catch (InterruptionException e) {
            // the connector replied and ended the chain
        }
        return ctx;
    }

    private DefaultExecutionContext send(Map<String, String> headers, String body) {
        return send(connector, headers, body);
    }

    private static JsonNode answer(DefaultExecutionContext ctx) throws Exception {
        return MAPPER.readTree(ctx.response().bodyOrEmpty().blockingGet().toString());
    }

    private static String call(String tool) {
        // A tools/call with JSON-RPC id 9 and a region argument of EU, which the stateless test
        // compares with the Mcp-Param-Region header.
        return "{\"jsonrpc\": \"2.0\", \"id\": 9, \"method\": \"tools/call\", \"params\": {\"name\": \"" + tool + "\", \"arguments\": {\"region\": \"EU\"}}}";
    }

    @Test
    void initializeNegotiatesASessionfulVersionAndMintsASession() throws Exception {
        // A supported requested version is echoed back, a STATELESS request is answered with a
        // sessionful version, and a connector limited to STATELESS rejects a sessionful request
        // with -32602, the JSON-RPC invalid-params code.
        String initialize = "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"initialize\", \"params\": {\"protocolVersion\": \"%s\"}}";
        DefaultExecutionContext requested = send(Map.of(), initialize.formatted("2025-03-26"));
        assertEquals("2025-03-26", answer(requested).at("/result/protocolVersion").asText());
        assertTrue(answer(requested).at("/result/capabilities/tools").isObject());
        assertEquals("gravitee-mcp-studio", answer(requested).at("/result/serverInfo/name").asText());
        // A successful initialize mints a session and returns its id in the Mcp-Session-Id header.
        assertNotNull(requested.response().headers().get("Mcp-Session-Id"));
        assertEquals("2025-11-25", answer(send(Map.of(), initialize.formatted(STATELESS))).at("/result/protocolVersion").asText());
        DefaultExecutionContext none = send(connector("{\"supportedProtocolVersions\": [\"2026-07-28\"]}"), Map.of(), initialize.formatted("2025-06-18"));
        assertEquals(-32602, answer(none).at("/error/code").asInt());
    }

    @Test
    void answersPingNotificationsAndUnparsableBodiesLocally() throws Exception {
        // A ping gets an empty result that echoes its string id; a notification has no id, gets an
        // empty body and sets invoker.skip, which tool calls leave unset; a body that is not JSON
        // gets -32700, the JSON-RPC parse error.
        DefaultExecutionContext ping = send(SESSION, "{\"jsonrpc\": \"2.0\", \"id\": \"p\", \"method\": \"ping\"}");
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":\"p\",\"result\":{}}", ping.response().bodyOrEmpty().blockingGet().toString());
        DefaultExecutionContext notification = send(Map.of(), "{\"jsonrpc\": \"2.0\", \"method\": \"notifications/initialized\"}");
        assertEquals("", notification.response().bodyOrEmpty().blockingGet().toString());
        assertEquals(Boolean.TRUE, notification.getInternalAttribute("invoker.skip"));
        assertEquals(-32700, answer(send(Map.of(), "nope")).at("/error/code").asInt());
    }

    @Test
    void statefulRequestsNeedASessionWhichIsEchoed() {
        String list = "{\"jsonrpc\": \"2.0\", \"id\": 3, \"method\": \"tools/list\"}";
        // Called without send so the interruption is not swallowed: tools/list without a session
        // fails with 400, and with a session the id is echoed back.
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/mcp/", "/", Map.of(), Buffer.buffer(list)));
        var failure = assertThrows(InterruptionFailureException.class, () -> connector.handleRequest(ctx).blockingAwait()).getExecutionFailure();
        assertEquals(400, failure.statusCode());
        assertEquals("s1", send(SESSION, list).response().headers().get("Mcp-Session-Id"));
    }

    @Test
    void toolsListAggregatesTheGroupsToolsUnderTheirAliases() throws Exception {
        // Tools are listed in declaration order, under their alias when one is set.
        JsonNode tools = answer(send(SESSION, "{\"jsonrpc\": \"2.0\", \"id\": 3, \"method\": \"tools/list\"}")).at("/result/tools");
        assertEquals(List.of("forecast", "alerts"), tools.findValuesAsText("name"));
    }

    @Test
    void toolsCallRoutesKnownToolsToTheirGroup() throws Exception {
        // A call by alias routes to the weather group, with the endpoint attribute holding the
        // group name plus a colon, and records the tool's real name.
        DefaultExecutionContext aliased = send(SESSION, call("forecast"));
        assertEquals("weather:", aliased.getAttribute("gravitee.attribute.request.endpoint"));
        assertEquals("get_forecast", aliased.getInternalAttribute(McpStudioEntrypointConnector.ATTR_INTERNAL_MCP_TOOL_NAME));
        assertNull(aliased.getInternalAttribute("invoker.skip"));

        // The x-mcp-header on region yields two maps keyed by header name: the argument names it
        // carries and their declared types.
        DefaultExecutionContext annotated = send(SESSION, call("alerts"));
        assertEquals(Map.of("Region", List.of("region")), annotated.getInternalAttribute(McpStudioEntrypointConnector.ATTR_INTERNAL_MCP_HEADER_PARAMS));
        assertEquals(Map.of("Region", "string"), annotated.getInternalAttribute(McpStudioEntrypointConnector.ATTR_INTERNAL_MCP_HEADER_PARAM_TYPES));

        // Once aliased, a tool cannot be called by its real name; a call without a name gets
        // -32602.
        assertEquals("Unknown tool: get_forecast", answer(send(SESSION, call("get_forecast"))).at("/error/message").asText());
        assertEquals(-32602, answer(send(SESSION, "{\"jsonrpc\": \"2.0\", \"id\": 9, \"method\": \"tools/call\", \"params\": {}}")).at("/error/code").asInt());
    }

    @Test
    void statelessVersionsDiscoverAndCheckVersionAndHeaders() throws Exception {
        // Under the STATELESS version, server/discover lists the supported versions in the order
        // shown, STATELESS first.
        DefaultExecutionContext discover = send(Map.of("MCP-Protocol-Version", STATELESS, "Mcp-Method", "server/discover"),
            "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"server/discover\"}");
        assertEquals(List.of(STATELESS, "2025-11-25", "2025-06-18", "2025-03-26"),
            MAPPER.convertValue(answer(discover).at("/result/supportedVersions"), List.class));

        // A connector whose supportedProtocolVersions omits STATELESS answers a stateless request
        // with HTTP 400 and code -32022.
        DefaultExecutionContext unconfigured = send(connector("{\"supportedProtocolVersions\": [\"2025-06-18\"]}"),
            Map.of("MCP-Protocol-Version", STATELESS, "Mcp-Method", "tools/list"), "{\"jsonrpc\": \"2.0\", \"id\": 2, \"method\": \"tools/list\"}");
        assertEquals(400, unconfigured.response().status());
        assertEquals(-32022, answer(unconfigured).at("/error/code").asInt());

        // The Mcp-Param-Region header must agree with the region argument: US against EU fails
        // with 400 and -32020, while EU passes and the call is routed.
        DefaultExecutionContext mismatch = send(Map.of("MCP-Protocol-Version", STATELESS, "Mcp-Method", "tools/call", "Mcp-Name", "alerts",
            "Mcp-Param-Region", "US"), call("alerts"));
        assertEquals(400, mismatch.response().status());
        assertEquals(-32020, answer(mismatch).at("/error/code").asInt());

        DefaultExecutionContext matching = send(Map.of("MCP-Protocol-Version", STATELESS, "Mcp-Method", "tools/call", "Mcp-Name", "alerts",
            "Mcp-Param-Region", "EU"), call("alerts"));
        assertEquals("weather:", matching.getAttribute("gravitee.attribute.request.endpoint"));

        // In a session, server/discover is an unknown method: -32601 comes back with HTTP 200,
        // since only stateless requests map codes to statuses.
        DefaultExecutionContext stateful = send(SESSION, "{\"jsonrpc\": \"2.0\", \"id\": 4, \"method\": \"server/discover\"}");
        assertEquals(200, stateful.response().status());
        assertEquals(-32601, answer(stateful).at("/error/code").asInt());
    }

    @Test
    void errorStatusFollowsTheCodeOnlyForStatelessRequests() {
        // Without the STATELESS version in the internal attribute, errorStatus gives 200 whatever
        // the code; with it, -32021 gives 400, -32601 gives 404 and -32602 stays at 200.
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/mcp/", "/", Map.of(), null));
        assertEquals(200, McpStudioEntrypointConnector.errorStatus(ctx, -32020));
        ctx.setInternalAttribute("mcp.protocol.version", STATELESS);
        assertEquals(400, McpStudioEntrypointConnector.errorStatus(ctx, -32021));
        assertEquals(404, McpStudioEntrypointConnector.errorStatus(ctx, -32601));
        assertEquals(200, McpStudioEntrypointConnector.errorStatus(ctx, -32602));
    }

    @Test
    void recordsMethodMetricsAndTracingAttributes() {
        DefaultExecutionContext ctx = send(SESSION, call("forecast"));
        // Metrics record the method and, under a key per method, the tool name as called; tracing
        // records the operation, the real tool name and the JSON-RPC id as a string.
        assertEquals("tools/call", ctx.metrics().keywordAdditionalMetrics().get("keyword_mcp-proxy_method"));
        assertEquals("forecast", ctx.metrics().keywordAdditionalMetrics().get("keyword_mcp-proxy_tools/call"));
        assertEquals("execute_tool", ctx.getInternalAttribute(GenAITracingAttributes.GEN_AI_OPERATION_NAME.getInternalKey()));
        assertEquals("get_forecast", ctx.getInternalAttribute(GenAITracingAttributes.GEN_AI_TOOL_NAME.getInternalKey()));
        assertEquals("9", ctx.getInternalAttribute(GenAITracingAttributes.JSONRPC_REQUEST_ID.getInternalKey()));
        // A call to an unknown tool records its error code as a string metric.
        assertEquals("-32602", send(SESSION, call("nope")).metrics().keywordAdditionalMetrics().get("keyword_mcp-proxy_error-code"));
    }
}
