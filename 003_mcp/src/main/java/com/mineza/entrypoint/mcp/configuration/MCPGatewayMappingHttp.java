/*
 * Lombok data class holding an HTTP method, path and content type, buildable, copyable through
 * toBuilder, or created empty.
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
public class MCPGatewayMappingHttp {
    private String method;
    private String path;
    private String contentType;
}
