/*
 * Pairs a tool's definition with its gateway mapping as one configuration entry; Lombok generates
 * accessors, equality, constructors and a builder.
 */
package com.mineza.entrypoint.mcp.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class MCPTool {
    private MCPToolDefinition toolDefinition;
    private MCPGatewayMapping gatewayMapping;
}
