/*
 * Carries a tool's optional title and behaviour hints as a Lombok data class with a builder and
 * constructors.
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
public class MCPToolAnnotations {
    private String title;
    /**
     * The hints use boxed Boolean, so each can stay null, meaning unset and distinct from false.
     */
    private Boolean readOnlyHint;
    private Boolean destructiveHint;
    private Boolean idempotentHint;
    private Boolean openWorldHint;
}
