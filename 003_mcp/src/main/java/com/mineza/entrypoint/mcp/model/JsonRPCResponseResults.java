package com.mineza.entrypoint.mcp.model;

import lombok.Data;

/**
 * Base of the results carried by a JSON-RPC response.
 */
@Data
public class JsonRPCResponseResults {
}
