/*
 * Example for the MCP Studio entrypoint, doing the gateway's part: it deploys an API whose
 * endpoint groups come from a JSON file, creates the connector through its factory, then runs each
 * request of a file (one JSON object a line: {"headers": {...}, "body": <JSON-RPC body or text>})
 * through handleRequest and handleResponse, and prints the answer, the routing attributes and the
 * metrics. As the gateway does, it sets the negotiated version (internal attribute
 * mcp.protocol.version) from the request's MCP-Protocol-Version header, with tracing enabled.
 *
 * Arguments: ENDPOINT_GROUPS_FILE REQUESTS_FILE [CONNECTOR_CONFIGURATION_JSON]
 */
package com.mineza.entrypoint.examples.mcpstudio;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.mcp_studio.McpStudioEntrypointConnector;
import com.mineza.entrypoint.mcp_studio.McpStudioEntrypointConnectorFactory;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.definition.jackson.datatype.GraviteeMapper;
import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.core.component.CustomComponentProvider;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class McpStudioExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new GraviteeMapper();
        Api api = new Api();
        api.setEndpointGroups(mapper.readValue(Path.of(args[0]).toFile(), new TypeReference<List<EndpointGroup>>() {}));
        CustomComponentProvider components = new CustomComponentProvider();
        components.add(Api.class, api);
        String configuration = args.length > 2 ? args[2] : "{}";
        McpStudioEntrypointConnector connector = new McpStudioEntrypointConnectorFactory(new PluginConfigurationHelper(null, mapper))
            .createConnector(new DefaultDeploymentContext().componentProvider(components), configuration);

        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank()) {
                continue;
            }
            JsonNode exchange = mapper.readTree(line);
            Map<String, String> headers = mapper.convertValue(exchange.path("headers"), new TypeReference<LinkedHashMap<String, String>>() {});
            JsonNode body = exchange.path("body");
            var ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/mcp/", "/", headers,
                Buffer.buffer(body.isTextual() ? body.asText() : body.toString())));
            ctx.setInternalAttribute("mcp.protocol.version", headers.get("MCP-Protocol-Version"));
            ctx.setInternalAttribute("analytics.tracing.enabled", true);

            System.out.println("==> " + headers + " " + (body.isTextual() ? body.asText() : body));
            try {
                connector.handleRequest(ctx).andThen(connector.handleResponse(ctx)).blockingAwait();
                System.out.println(Boolean.TRUE.equals(ctx.getInternalAttribute("invoker.skip"))
                    ? "<== " + ctx.response().status() + " " + ctx.response().bodyOrEmpty().blockingGet()
                    : "<== forwarded to the backend");
            } catch (InterruptionFailureException e) {
                System.out.println("<== " + e.getExecutionFailure().statusCode() + " " + e.getExecutionFailure().message());
            } catch (InterruptionException e) {
                System.out.println("<== " + ctx.response().status() + " " + ctx.response().bodyOrEmpty().blockingGet());
            }
            ctx.response().headers().forEach(h -> System.out.println("    header " + h.getKey() + ": " + h.getValue()));
            ctx.getAttributes().forEach((key, value) -> {
                if (key.startsWith("gravitee.attribute.request.endpoint")) {
                    System.out.println("    attribute " + key + " = " + value);
                }
            });
            ctx.getInternalAttributes().forEach((key, value) -> {
                if (key.startsWith("mcp.tool") || key.startsWith("mcp.entrypoint") || key.startsWith("analytics.tracing.genai")) {
                    System.out.println("    internal attribute " + key + " = " + value);
                }
            });
            System.out.println("    metrics " + ctx.metrics().keywordAdditionalMetrics());
        }
    }
}
