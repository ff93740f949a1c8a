/*
 * Stand-in for the gateway API: no published version of it holds this type. It lists only the
 * capabilities that the plug-ins name.
 */
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

/** A capability an MCP server offers. */
public enum McpCapability {
    TOOLS
}
