/*
 * Connector settings object with Lombok getters and setters, holding a tool list and a path
 * string.
 */
package com.mineza.entrypoint.mcp.configuration;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MCPEntrypointConnectorConfiguration implements EntrypointConnectorConfiguration {
    /**
     * Starts as an empty list, so reads return non-null until a setter replaces it.
     */
    private List<MCPTool> tools = new ArrayList<>();
    private String mcpPath = "/mcp";
}
