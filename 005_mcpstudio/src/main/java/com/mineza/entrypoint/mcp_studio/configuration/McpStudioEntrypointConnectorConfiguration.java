/*
 * Holds the MCP Studio entrypoint's settings as two string lists, with Lombok generating
 * accessors, equality, a builder and both no-argument and all-field constructors.
 */
package com.mineza.entrypoint.mcp_studio.configuration;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnectorConfiguration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entrypoint connector configuration for MCP Studio.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpStudioEntrypointConnectorConfiguration implements EntrypointConnectorConfiguration {

    /**
     * Stays null unless set, since no default is given.
     */
    private List<String> supportedTransports;
    /**
     * Also null by default.
     */
    private List<String> supportedProtocolVersions;
}
