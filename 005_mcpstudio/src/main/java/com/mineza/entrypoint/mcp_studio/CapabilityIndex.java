/*
 * Builds a routing index from endpoint group configurations by parsing each endpoint's JSON,
 * walking its specification.tools array and recording every accepted tool under its client-facing
 * name (the alias, otherwise the name). For each tool it keeps the group to route to, the backend
 * name when aliased and any header-parameter annotations. The tools are also rewritten into one
 * JSON array served to clients, and TOOLS is marked present once any tool is accepted. After
 * construction the index exposes only unmodifiable views and is read-only, so lookups by effective
 * name need no further coordination.
 */
package com.mineza.entrypoint.mcp_studio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.definition.model.v4.endpointgroup.AbstractEndpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpCapability;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.slf4j.Logger;

/**
 * Acts as the central registry for which MCP Endpoint Group and Actual Tool Name handles a given client call.
 * Also stores the unified list of tools from all the groups.
 */
public class CapabilityIndex {

    private static final Logger log = NodeLoggerFactory.getLogger(CapabilityIndex.class);

    /**
     * One shared mapper parses endpoint configurations, builds the rewritten tool nodes and
     * serializes the aggregated array.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /** effective tool name -> group name */
    private final Map<String, String> toolToGroup;

    /** effective tool name -> actual backend tool name, only for aliased tools */
    private final Map<String, String> effectiveToActualName;

    /** effective tool name -> header-parameter annotations, only for annotated tools */
    private final Map<String, ToolHeaderParams> headerParamsByEffectiveName;

    /** JSON array of the tools from all endpoints, with aliases used as tool names. */
    private final String aggregatedToolsJson;

    /** Set of Capabilities present across all groups. */
    @Getter
    private final Set<McpCapability> presentCapabilities;

    CapabilityIndex(
        Map<String, String> toolToGroup,
        Map<String, String> effectiveToActualName,
        String aggregatedToolsJson,
        Set<McpCapability> presentCapabilities
    ) {
        // Delegates with an empty header-parameter map, so every tool resolves to
        // ToolHeaderParams.NONE.
        this(toolToGroup, effectiveToActualName, Map.of(), aggregatedToolsJson, presentCapabilities);
    }

    CapabilityIndex(
        Map<String, String> toolToGroup,
        Map<String, String> effectiveToActualName,
        Map<String, ToolHeaderParams> headerParamsByEffectiveName,
        String aggregatedToolsJson,
        Set<McpCapability> presentCapabilities
    ) {
        // The caller's maps are wrapped rather than copied; buildFromEndpointGroups passes maps it
        // created locally and never touches again, so the index behaves as immutable.
        this.toolToGroup = Collections.unmodifiableMap(toolToGroup);
        this.effectiveToActualName = Collections.unmodifiableMap(effectiveToActualName);
        this.headerParamsByEffectiveName = Collections.unmodifiableMap(headerParamsByEffectiveName);
        this.aggregatedToolsJson = aggregatedToolsJson;
        this.presentCapabilities = Collections.unmodifiableSet(presentCapabilities);
    }

    /**
     * Resolves which {@link EndpointGroup} backend to route a given tool call to.
     */
    public String resolveGroupForTool(String toolName) {
        // Returns null for a name that is not in the index, so callers must treat null as an
        // unknown tool.
        return toolToGroup.get(toolName);
    }

    /**
     * Resolves the tool name the backend expects for a client-facing (maybe aliased) tool name.
     * Non-aliased (and unknown) names resolve to themselves.
     */
    public String resolveActualToolName(String effectiveName) {
        // For example, a tool named "web_search" with alias "search" resolves "search" to
        // "web_search", while an unaliased "ping" resolves to "ping".
        return effectiveToActualName.getOrDefault(effectiveName, effectiveName);
    }

    /**
     * Returns the JSON array of aggregated tool definitions.
     */
    public String getAggregatedToolsJson() {
        return aggregatedToolsJson;
    }

    /**
     * Header-parameter name → source paths for a client-facing (effective) tool name.
     * Empty when the tool has no annotated (header-parameter) properties.
     */
    public Map<String, List<String>> headerParamPaths(String toolName) {
        return headerParams(toolName).paths();
    }

    /**
     * Header-parameter name → declared type for a client-facing (effective) tool name.
     * Empty when the tool has no annotated (header-parameter) properties.
     */
    public Map<String, String> headerParamTypes(String toolName) {
        return headerParams(toolName).types();
    }

    ToolHeaderParams headerParams(String toolName) {
        // Unknown or unannotated names fall back to the shared ToolHeaderParams.NONE instead of
        // returning null.
        return headerParamsByEffectiveName.getOrDefault(toolName, ToolHeaderParams.NONE);
    }

    public int toolCount() {
        // Counts distinct effective names, so a name defined in two groups counts once even though
        // the aggregated JSON lists both entries.
        return toolToGroup.size();
    }

    /**
     * Build a new {@code CapabilityIndex} by parsing the given endpoint groups.
     */
    public static CapabilityIndex buildFromEndpointGroups(List<EndpointGroup> endpointGroups) {
        Map<String, String> toolToGroup = new LinkedHashMap<>();
        Map<String, String> effectiveToActualName = new LinkedHashMap<>();
        Map<String, ToolHeaderParams> headerParams = new LinkedHashMap<>();
        ArrayNode aggregatedTools = OBJECT_MAPPER.createArrayNode();
        Set<McpCapability> capabilities = EnumSet.noneOf(McpCapability.class);

        // A null list returns the empty index and discards the collections created above; an empty
        // list goes through the loop and yields an equivalent result.
        if (endpointGroups == null) {
            return buildEmpty();
        }

        for (EndpointGroup group : endpointGroups) {
            String groupName = group.getName();

            // A group without endpoints contributes no tools and no capabilities.
            if (group.getEndpoints() == null) {
                continue;
            }

            for (AbstractEndpoint endpoint : group.getEndpoints()) {
                // Groups and endpoints are visited in list order and all share the same
                // accumulators, so a later tool with the same effective name overwrites an earlier
                // one.
                parseEndpointTools(endpoint, groupName, toolToGroup, effectiveToActualName, headerParams, aggregatedTools, capabilities);
            }
        }

        // The capability set stays empty when no tool was accepted.
        return new CapabilityIndex(toolToGroup, effectiveToActualName, headerParams, serializeArray(aggregatedTools), capabilities);
    }

    /** Empty index, used when no endpoint groups are given. */
    static CapabilityIndex buildEmpty() {
        // Uses the four-argument constructor, so no tool carries header parameters.
        return new CapabilityIndex(Map.of(), Map.of(), "[]", EnumSet.noneOf(McpCapability.class));
    }

    private static void parseEndpointTools(
        AbstractEndpoint endpoint,
        String groupName,
        Map<String, String> toolToGroup,
        Map<String, String> effectiveToActualName,
        Map<String, ToolHeaderParams> headerParams,
        ArrayNode aggregatedTools,
        Set<McpCapability> capabilities
    ) {
        String configJson = endpoint.getConfiguration();
        // A null or blank configuration is skipped without logging.
        if (configJson == null || configJson.isBlank()) {
            return;
        }
        try {
            JsonNode config = OBJECT_MAPPER.readTree(configJson);
            JsonNode specNode = config.path("specification");
            // path returns a missing node rather than null, so an absent specification is detected
            // here and the endpoint contributes nothing.
            if (specNode.isMissingNode()) {
                return;
            }
            parseTools(specNode, groupName, toolToGroup, effectiveToActualName, headerParams, aggregatedTools, capabilities);
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse endpoint configuration for group={}: {}", groupName, e.getMessage());
        }
    }

    private static void parseTools(
        JsonNode specNode,
        String groupName,
        Map<String, String> toolToGroup,
        Map<String, String> effectiveToActualName,
        Map<String, ToolHeaderParams> headerParams,
        ArrayNode aggregated,
        Set<McpCapability> capabilities
    ) {
        JsonNode toolsNode = specNode.path("tools");
        // An absent or non-array tools field contributes no tools.
        if (!toolsNode.isArray()) {
            return;
        }

        for (JsonNode tool : toolsNode) {
            JsonNode nameNode = tool.get("name");
            // Tools with no name or a blank name are skipped; a name given as an object or array
            // also has empty text and is skipped.
            if (nameNode == null || nameNode.asText().isBlank()) {
                continue;
            }

            String actualName = nameNode.asText();

            // Parse the tool annotations. A tool with invalid header-parameter annotations
            // is excluded from the Studio rather than failing index construction.
            ToolHeaderParams toolHeaderParams;
            try {
                toolHeaderParams = ToolHeaderParams.parse(tool.get("inputSchema"));
            } catch (ToolHeaderParams.InvalidAnnotationException e) {
                // Skipping here keeps the tool out of every map and out of the aggregated array,
                // so it can be neither listed nor routed.
                log.warn("Excluding tool '{}' of group '{}' from the Studio: {}", actualName, groupName, e.getMessage());
                continue;
            }

            // The alias replaces the name entirely: it is the client-facing name the agent
            // invokes and the only name used for routing. The original name is kept so the
            // call can still be forwarded to the matching backend tool.
            JsonNode aliasNode = tool.get("alias");
            // A blank alias counts as no alias, so the tool keeps its original name.
            boolean hasAlias = aliasNode != null && !aliasNode.asText().isBlank();
            String effectiveName = hasAlias ? aliasNode.asText() : actualName;

            // Track tool -> group mapping
            String existing = toolToGroup.put(effectiveName, groupName);
            // For example, "search" defined in group A and then group B routes to B, and this
            // warning names both groups.
            if (existing != null) {
                log.warn("Duplicate tool name '{}' in groups '{}' and '{}'; last group wins", effectiveName, existing, groupName);
            }

            // Track effective -> actual name, only for aliased tools
            if (hasAlias) {
                effectiveToActualName.put(effectiveName, actualName);
            } else {
                // Clear any stale entry left by a previous group's tool with the same name
                effectiveToActualName.remove(effectiveName);
            }

            // Track header-parameter annotations, keyed by the client-facing name
            if (toolHeaderParams != ToolHeaderParams.NONE) {
                // Keyed by effective name because lookups arrive with the client-facing name.
                headerParams.put(effectiveName, toolHeaderParams);
            } else {
                // Removing prevents a later unannotated duplicate from inheriting the annotations
                // of an earlier tool with the same name.
                headerParams.remove(effectiveName);
            }

            // Every accepted tool is appended, including duplicates already overwritten in the
            // maps, so the served list can contain a name twice.
            aggregated.add(toMcpToolSpec(tool, effectiveName));
            // TOOLS is added only after a tool passes every check; adding it again to the enum set
            // has no effect.
            capabilities.add(McpCapability.TOOLS);
        }
    }

    private static JsonNode toMcpToolSpec(JsonNode tool, String effectiveName) {
        ObjectNode node = OBJECT_MAPPER.createObjectNode();
        // The name is replaced by the effective name and the alias field is not copied, so clients
        // never see the backend name.
        node.put("name", effectiveName);

        // Only these four fields are carried over; any other field of the configured tool is
        // dropped from the client-facing spec.
        copyIfPresent(tool, node, "description");
        copyIfPresent(tool, node, "inputSchema");
        copyIfPresent(tool, node, "outputSchema");
        copyIfPresent(tool, node, "annotations");
        return node;
    }

    private static void copyIfPresent(JsonNode source, ObjectNode target, String field) {
        if (source.has(field)) {
            target.set(field, source.get(field));
        }
    }

    private static String serializeArray(ArrayNode array) {
        try {
            return OBJECT_MAPPER.writeValueAsString(array);
        } catch (JsonProcessingException e) {
            // On failure the index still routes tools through its maps but lists none, so
            // toolCount and the served list disagree.
            log.error("Failed to serialize aggregated tools", e);
            return "[]";
        }
    }
}
