/*
 * Checks the per-request metadata headers of the MCP 2026-07-28 HTTP transport against the
 * JSON-RPC body they describe: Mcp-Method, Mcp-Name and the Mcp-Param-<Name> header of each
 * header-located param of the called tool.
 */
package com.mineza.entrypoint.mcp_studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.model.JsonRpcRequest;

import io.gravitee.gateway.api.http.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RequestHeaderValidator {

    static final String MCP_METHOD_HEADER = "Mcp-Method";
    static final String MCP_NAME_HEADER = "Mcp-Name";
    static final String MCP_PARAM_HEADER_PREFIX = "Mcp-Param-";

    /** A header value that carries its text base64-encoded: =?base64?...?= */
    private static final Pattern BASE64_VALUE = Pattern.compile("=\\?base64\\?(.*)\\?=", Pattern.CASE_INSENSITIVE);

    private RequestHeaderValidator() {}

    /**
     * What disagrees between the headers and the request, or empty when all agree.
     */
    public static Optional<String> mismatch(HttpHeaders headers, JsonRpcRequest request, ToolHeaderParams params) {
        // The checks run in a fixed order (Mcp-Method, then Mcp-Name, then each Mcp-Param header),
        // and only the first disagreement found is returned.
        String method = headers.get(MCP_METHOD_HEADER);
        if (method == null) {
            return Optional.of("Missing " + MCP_METHOD_HEADER + " header");
        }
        // The comparison is exact and case-sensitive, so "Tools/Call" does not match "tools/call".
        if (!method.equals(request.method())) {
            return Optional.of(MCP_METHOD_HEADER + " header '" + method + "' does not match the method '" + request.method() + "'");
        }
        // Only these three methods name a target. For any other method the Mcp-Name header is not
        // read at all, even when it is sent.
        String nameParam = switch (request.method()) {
            case "tools/call", "prompts/get" -> "name";
            case "resources/read" -> "uri";
            default -> null;
        };
        if (nameParam != null) {
            // expected is null when params is absent or has no such field, and equals(null) is
            // false, so any Mcp-Name header is then reported as a mismatch.
            String expected = request.params() == null ? null : request.params().path(nameParam).asText(null);
            String name = headers.get(MCP_NAME_HEADER);
            if (name == null) {
                return Optional.of("Missing " + MCP_NAME_HEADER + " header");
            }
            if (!name.equals(expected)) {
                return Optional.of(MCP_NAME_HEADER + " header '" + name + "' does not match params." + nameParam + " '" + expected + "'");
            }
        }
        // arguments is null when the body has no params or no "arguments" object, and every header
        // param then counts as absent.
        JsonNode arguments = request.params() == null ? null : request.params().get("arguments");
        // params must not be null; a tool without header params passes ToolHeaderParams.NONE,
        // whose map is empty, so this loop does nothing.
        for (Map.Entry<String, List<String>> param : params.paths().entrySet()) {
            String header = MCP_PARAM_HEADER_PREFIX + param.getKey();
            JsonNode argument = arguments;
            // Walks the path one property at a time, so the path ["region", "code"] reaches
            // arguments.region.code; a missing step leaves null for the rest of the walk.
            for (String property : param.getValue()) {
                argument = argument == null ? null : argument.get(property);
            }
            String value = headers.get(header);
            // A JSON null counts as absent, so a header sent for a null argument is a mismatch.
            boolean present = argument != null && !argument.isNull();
            if (present && value == null) {
                return Optional.of("Missing " + header + " header");
            }
            if (!present && value != null) {
                return Optional.of(header + " header is sent but its argument is absent");
            }
            // Numbers and booleans are compared through their text, so an integer 5 matches the
            // header "5". A base64 value that fails to decode gives null, which never equals the
            // argument.
            if (present && !argument.asText().equals(decode(value))) {
                return Optional.of(header + " header does not match its argument");
            }
        }
        return Optional.empty();
    }

    /** The header's text, or null when its base64 cannot be decoded. */
    private static String decode(String value) {
        // The pattern must match the whole value, ignoring case; any other value is compared as it
        // stands.
        Matcher encoded = BASE64_VALUE.matcher(value);
        try {
            return encoded.matches() ? new String(Base64.getDecoder().decode(encoded.group(1)), StandardCharsets.UTF_8) : value;
        } catch (IllegalArgumentException notBase64) {
            // Base64.getDecoder throws this for characters outside the base64 alphabet.
            return null;
        }
    }
}
