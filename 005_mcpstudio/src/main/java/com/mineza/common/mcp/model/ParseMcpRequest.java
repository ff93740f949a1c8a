package com.mineza.common.mcp.model;

/**
 * What a client's JSON-RPC body turned out to be: exactly one of a request, a notification or the
 * error response to send back.
 */
public record ParseMcpRequest(JsonRpcRequest request, JsonRpcRequest notification, JsonRpcResponse error) {

    public static ParseMcpRequest ofRequest(JsonRpcRequest request) {
        return new ParseMcpRequest(request, null, null);
    }

    public static ParseMcpRequest ofNotification(JsonRpcRequest notification) {
        return new ParseMcpRequest(null, notification, null);
    }

    public static ParseMcpRequest ofError(Object id, int code, String message) {
        return new ParseMcpRequest(null, null, new JsonRpcResponse("2.0", id, null, new JsonRpcResponse.JsonRpcError(code, message, null)));
    }
}
