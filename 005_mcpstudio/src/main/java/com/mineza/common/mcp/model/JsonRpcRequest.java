package com.mineza.common.mcp.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC 2.0 request, or a notification when it has no id.
 */
public record JsonRpcRequest(String jsonrpc, Object id, String method, JsonNode params) {}
