package com.mineza.entrypoint.mcp.configuration;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class MCPToolDefinition {
    private String name;
    private String description;
    /**
     * The JSON schema of the tool's arguments, kept as a JSON tree.
     */
    private JsonNode inputSchema;
    private MCPToolAnnotations annotations;
}
