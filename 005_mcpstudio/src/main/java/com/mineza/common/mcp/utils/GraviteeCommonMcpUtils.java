package com.mineza.common.mcp.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.UnsupportedProtocolVersionException;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

/**
 * Reads MCP client requests and builds the answers to them.
 */
public final class GraviteeCommonMcpUtils {

    /** The mapper for every MCP message read or written. */
    public static final ObjectMapper mcpJsonMapper = new ObjectMapper();

    private GraviteeCommonMcpUtils() {}

    /**
     * Parses a client's body; never throws. Bad JSON is a -32700 parse error, JSON that is not a
     * JSON-RPC 2.0 message a -32600 invalid request; a message with an id is a request, one without a
     * notification.
     */
    public static ParseMcpRequest parseMcpClientRequest(String body) {
        JsonNode message;
        try {
            message = mcpJsonMapper.readTree(body);
        } catch (JsonProcessingException e) {
            return ParseMcpRequest.ofError(null, -32700, "Parse error");
        }
        if (message == null || !message.isObject()) {
            return ParseMcpRequest.ofError(null, -32600, "Invalid Request");
        }
        JsonNode idNode = message.get("id");
        boolean validId = idNode == null || idNode.isTextual() || idNode.isIntegralNumber();
        Object id = idNode == null || !validId ? null : idNode.isTextual() ? idNode.asText() : idNode.numberValue();
        if (!validId || !"2.0".equals(message.path("jsonrpc").asText(null)) || !message.path("method").isTextual()) {
            return ParseMcpRequest.ofError(id, -32600, "Invalid Request");
        }
        JsonRpcRequest request = new JsonRpcRequest("2.0", id, message.get("method").asText(), message.get("params"));
        return idNode == null ? ParseMcpRequest.ofNotification(request) : ParseMcpRequest.ofRequest(request);
    }

    /** The item a request names: params.uri for resources methods, params.name otherwise. */
    public static Optional<String> getMethodParamName(JsonRpcRequest request) {
        return paramText(request, request.method() != null && request.method().startsWith("resources/") ? "uri" : "name");
    }

    /** The text of a params field, when it is there. */
    public static Optional<String> paramText(JsonRpcRequest request, String param) {
        JsonNode value = request.params() == null ? null : request.params().get(param);
        return value != null && value.isTextual() ? Optional.of(value.asText()) : Optional.empty();
    }

    /** The result envelope of a request made under a known protocol version. */
    public static JsonRpcResponse generateRcpResponseResult(JsonRpcRequest request, McpProtocolVersion version, Map<String, Object> result) {
        if (version == null) {
            throw new UnsupportedProtocolVersionException(null,
                Arrays.stream(McpProtocolVersion.values()).map(McpProtocolVersion::value).toList().reversed());
        }
        return new JsonRpcResponse("2.0", request.id(), result, null);
    }
}
