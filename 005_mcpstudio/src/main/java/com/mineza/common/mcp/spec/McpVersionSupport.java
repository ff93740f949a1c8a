package com.mineza.common.mcp.spec;

import com.mineza.common.mcp.model.JsonRpcResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to a request made under an unsupported protocol version.
 */
public final class McpVersionSupport {

    public static final int UNSUPPORTED_PROTOCOL_VERSION = -32022;

    private McpVersionSupport() {}

    /** A -32022 error whose data holds the supported versions and the requested one. */
    public static JsonRpcResponse unsupportedVersionError(Object id, UnsupportedProtocolVersionException e) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("supported", e.supported());
        data.put("requested", e.requested());
        return new JsonRpcResponse("2.0", id, null,
            new JsonRpcResponse.JsonRpcError(UNSUPPORTED_PROTOCOL_VERSION, "Unsupported protocol version", data));
    }
}
