/*
 * Lombok data class with a builder, toBuilder copies and both constructors, holding the same four
 * fields as MCPToolDefinition, with the input schema kept as a JSON tree.
 */
package com.mineza.entrypoint.mcp.model.list;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.entrypoint.mcp.configuration.MCPToolAnnotations;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One tools/list entry.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class JsonRPCListResponseResultsTool {
    private String name;
    private String description;
    private JsonNode inputSchema;
    private MCPToolAnnotations annotations;
}
