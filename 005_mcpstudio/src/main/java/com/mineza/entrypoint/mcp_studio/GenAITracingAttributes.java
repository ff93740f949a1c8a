/*
 * Lists the GenAI and MCP tracing attributes and builds their internal keys by prefixing each
 * value; for example, GEN_AI_TOOL_NAME gives
 * "analytics.tracing.genai.attributes.gen_ai.tool.name".
 */
package com.mineza.entrypoint.mcp_studio;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum GenAITracingAttributes {

    MCP_METHOD_NAME("mcp.method.name"),
    JSONRPC_REQUEST_ID("jsonrpc.request.id"),
    GEN_AI_OPERATION_NAME("gen_ai.operation.name"),
    GEN_AI_TOOL_NAME("gen_ai.tool.name");

    public static final String GENAI_ATTR_PREFIX = "analytics.tracing.genai.attributes.";

    private final String value;

    public String getInternalKey() {
        return GENAI_ATTR_PREFIX + value;
    }
}
