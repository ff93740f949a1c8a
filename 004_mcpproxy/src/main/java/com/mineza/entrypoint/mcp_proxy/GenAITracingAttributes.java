/*
 * Names the MCP and GenAI tracing attributes, each holding its plain key and deriving a prefixed
 * internal key from it.
 */
package com.mineza.entrypoint.mcp_proxy;

import lombok.Getter;

public enum GenAITracingAttributes {
    MCP_METHOD_NAME("mcp.method.name"),
    JSONRPC_REQUEST_ID("jsonrpc.request.id"),
    GEN_AI_OPERATION_NAME("gen_ai.operation.name"),
    GEN_AI_TOOL_NAME("gen_ai.tool.name"),
    GEN_AI_PROMPT_NAME("gen_ai.prompt.name"),
    MCP_RESOURCE_URI("mcp.resource.uri");
    public static final String GENAI_ATTR_PREFIX = "analytics.tracing.genai.attributes.";

    /**
     * Prepends the prefix, so GEN_AI_TOOL_NAME yields
     * analytics.tracing.genai.attributes.gen_ai.tool.name.
     */
    public String getInternalKey() {
        return GENAI_ATTR_PREFIX + value;
    }

    /**
     * Lombok generates getValue, which returns the unprefixed key.
     */
    @Getter
    private final String value;

    GenAITracingAttributes(String value) {
        this.value = value;
    }
}
