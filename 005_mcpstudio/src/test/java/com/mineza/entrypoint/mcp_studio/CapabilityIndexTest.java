/*
 * Builds a CapabilityIndex from two endpoint groups and checks alias resolution, a tool name
 * shared by both groups, the dropping of tools with invalid schemas or blank names, the aggregated
 * tools JSON, and the empty index built from null.
 */
package com.mineza.entrypoint.mcp_studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpCapability;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CapabilityIndexTest {

    /**
     * Wraps a JSON array of tools into one endpoint whose configuration holds it under
     * specification.tools.
     */
    private static EndpointGroup group(String name, String tools) {
        Endpoint endpoint = new Endpoint();
        endpoint.setConfiguration("{\"specification\": {\"tools\": " + tools + "}}");
        EndpointGroup group = new EndpointGroup();
        group.setName(name);
        group.setEndpoints(List.of(endpoint));
        return group;
    }

    @Test
    void indexesAliasesDuplicatesAndLeavesInvalidToolsOut() throws Exception {
        // Group "a" holds an aliased tool, a plain "shared" tool and a header param of type
        // object. Group "b" holds a "shared" tool with a valid header param and a tool whose name
        // is blank.
        CapabilityIndex index = CapabilityIndex.buildFromEndpointGroups(List.of(
            group("a", """
                [{"name": "search_web", "alias": "search"}, {"name": "shared"},
                 {"name": "bad", "inputSchema": {"properties": {"x": {"type": "object", "x-mcp-header": "X"}}}}]"""),
            group("b", """
                [{"name": "shared", "inputSchema": {"properties": {"id": {"type": "string", "x-mcp-header": "Id"}}}}, {"name": " "}]""")));

        // Lookups go by alias: "search" resolves to group "a" and its real name, and the real name
        // "search_web" resolves to nothing.
        assertEquals("a", index.resolveGroupForTool("search"));
        assertEquals("search_web", index.resolveActualToolName("search"));
        assertNull(index.resolveGroupForTool("search_web"));
        // With "shared" in both groups, the lookup gives group "b", and its header-param paths
        // come from b's schema.
        assertEquals("b", index.resolveGroupForTool("shared"));
        assertEquals(Map.of("Id", List.of("id")), index.headerParamPaths("shared"));
        // The tool with an object-typed header param is left out of the index.
        assertNull(index.resolveGroupForTool("bad"));
        // Two tools resolve ("search" and "shared"), yet the aggregated JSON lists "shared" once
        // per group and omits the tool with the blank name.
        assertEquals(2, index.toolCount());
        assertEquals(List.of("search", "shared", "shared"),
            new ObjectMapper().readTree(index.getAggregatedToolsJson()).findValuesAsText("name"));
        assertTrue(index.getPresentCapabilities().contains(McpCapability.TOOLS));
        // A null list of groups gives an index with no capabilities.
        assertTrue(CapabilityIndex.buildFromEndpointGroups(null).getPresentCapabilities().isEmpty());
    }
}
