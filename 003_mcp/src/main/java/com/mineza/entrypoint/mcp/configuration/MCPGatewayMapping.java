/*
 * Wraps one HTTP mapping; Lombok adds accessors, equality, both constructors and a builder whose
 * toBuilder copies an instance.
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
public class MCPGatewayMapping {
    private MCPGatewayMappingHttp http;
}
