package com.mineza.common.mcp.spec;

/**
 * Which MCP methods a protocol version offers.
 */
public final class McpMethods {

    private McpMethods() {}

    /** server/discover exists only under versions that carry per-request metadata; the rest under all. */
    public static boolean availableUnder(String method, McpProtocolVersion version) {
        return !"server/discover".equals(method) || version.carriesPerRequestMetadata();
    }
}
