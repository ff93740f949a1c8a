package com.mineza.common.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 response: the id is always written, and only one of result and error.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record JsonRpcResponse(String jsonrpc, @JsonInclude(JsonInclude.Include.ALWAYS) Object id, Object result, JsonRpcError error) {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record JsonRpcError(int code, String message, Object data) {}
}
