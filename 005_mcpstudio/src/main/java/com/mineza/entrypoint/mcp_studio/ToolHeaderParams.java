/*
 * The header-located params of a tool, after the MCP 2026-07-28 HTTP header rules: each property
 * of the tool's input schema annotated "x-mcp-header": "<Name>" is also sent as the request header
 * Mcp-Param-<Name>.
 */
package com.mineza.entrypoint.mcp_studio;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * @param paths header-param name → the property names from the arguments root down to its value
 * @param types header-param name → its JSON-schema type
 */
public record ToolHeaderParams(Map<String, List<String>> paths, Map<String, String> types) {

    /** A tool with no header-located params. */
    public static final ToolHeaderParams NONE = new ToolHeaderParams(Map.of(), Map.of());

    private static final String ANNOTATION = "x-mcp-header";

    /** An HTTP token (RFC 9110): the characters a header name may hold. */
    private static final Pattern TOKEN = Pattern.compile("[!#$%&'*+\\-.^_`|~0-9A-Za-z]+");

    private static final Set<String> HEADER_TYPES = Set.of("string", "integer", "number", "boolean");

    /**
     * Reads the annotated properties of an input schema, nested object properties included.
     *
     * @return {@link #NONE} itself for a null schema or one without annotations
     * @throws InvalidAnnotationException for a name that is no HTTP token, a name used twice
     *         (case-insensitively) or a property whose type cannot travel in a header
     */
    public static ToolHeaderParams parse(JsonNode inputSchema) throws InvalidAnnotationException {
        if (inputSchema == null) {
            return NONE;
        }
        Map<String, List<String>> paths = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        collect(inputSchema, List.of(), paths, types);
        return paths.isEmpty() ? NONE : new ToolHeaderParams(paths, types);
    }

    private static void collect(JsonNode schema, List<String> path, Map<String, List<String>> paths, Map<String, String> types)
        throws InvalidAnnotationException {
        var properties = schema.path("properties").fields();
        while (properties.hasNext()) {
            var property = properties.next();
            List<String> propertyPath = new ArrayList<>(path);
            propertyPath.add(property.getKey());
            JsonNode annotation = property.getValue().get(ANNOTATION);
            if (annotation != null) {
                String name = annotation.asText();
                String type = property.getValue().path("type").asText();
                if (!annotation.isTextual() || !TOKEN.matcher(name).matches()) {
                    throw new InvalidAnnotationException("header name '" + annotation + "' of " + propertyPath + " is not an HTTP token");
                }
                if (paths.keySet().stream().anyMatch(existing -> existing.equalsIgnoreCase(name))) {
                    throw new InvalidAnnotationException("header name '" + name + "' is used twice");
                }
                if (!HEADER_TYPES.contains(type)) {
                    throw new InvalidAnnotationException("property " + propertyPath + " of type '" + type + "' cannot be a header");
                }
                paths.put(name, List.copyOf(propertyPath));
                types.put(name, type);
            }
            collect(property.getValue(), propertyPath, paths, types);
        }
    }

    /** An x-mcp-header annotation that breaks the header rules. */
    public static class InvalidAnnotationException extends Exception {

        public InvalidAnnotationException(String message) {
            super(message);
        }
    }
}
