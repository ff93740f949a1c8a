package com.mineza.common.mcp.spec;

/**
 * The MCP protocol versions, declared oldest to newest, which is their natural order.
 */
public enum McpProtocolVersion {
    V_2025_03_26("2025-03-26"),
    V_2025_06_18("2025-06-18"),
    V_2025_11_25("2025-11-25"),
    V_2026_07_28("2026-07-28");

    private final String value;

    McpProtocolVersion(String value) {
        this.value = value;
    }

    /** The version as it is written on the wire. */
    public String value() {
        return value;
    }

    /** The version with this wire text, or null for an unknown one. */
    public static McpProtocolVersion of(String value) {
        for (McpProtocolVersion version : values()) {
            if (version.value.equals(value)) {
                return version;
            }
        }
        return null;
    }

    /** The version held by an attribute, as a version or its wire text; null when there is none. */
    public static McpProtocolVersion fromAttribute(Object attribute) {
        return attribute instanceof McpProtocolVersion version ? version : attribute == null ? null : of(attribute.toString());
    }

    /**
     * Whether requests of this version carry their metadata themselves instead of relying on a
     * session: true from 2026-07-28 on.
     */
    public boolean carriesPerRequestMetadata() {
        return this == V_2026_07_28;
    }
}
