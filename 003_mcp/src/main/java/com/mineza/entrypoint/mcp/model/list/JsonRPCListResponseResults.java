/*
 * Carries a JSON-RPC result that holds a list of tools and a cursor string.
 */
package com.mineza.entrypoint.mcp.model.list;

import com.mineza.entrypoint.mcp.model.JsonRPCResponseResults;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JsonRPCListResponseResults extends JsonRPCResponseResults{
    private List<JsonRPCListResponseResultsTool> tools;
    private  String nextCursor;
}
