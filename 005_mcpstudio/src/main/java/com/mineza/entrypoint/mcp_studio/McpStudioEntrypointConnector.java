/*
 * Serves as the catch-all HTTP entrypoint of an MCP proxy API: it reads each JSON-RPC body and
 * either answers it on the spot or routes a tools/call to the endpoint of the group that owns the
 * tool. handleRequest parses the body, or reuses an already parsed request, and records metrics
 * and tracing attributes. It then runs a fixed sequence: parse errors, notifications, stateless
 * header checks, local methods, server/discover, the version-or-session gate, tools/list and
 * finally tools/call. Replies built here set invoker.skip so no backend is invoked, while
 * tools/call instead rewrites the endpoint attributes and lets the chain continue. The capability
 * index is the shared source for advertised capabilities, the aggregated tools list, tool-to-group
 * resolution and header-located params, and the session id passes from request to response phase
 * through an internal attribute that handleResponse echoes back as a header.
 */
package com.mineza.entrypoint.mcp_studio;

import com.mineza.common.mcp.gateway.McpResponses;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.spec.McpMethods;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.McpVersionSupport;
import com.mineza.common.mcp.spec.UnsupportedProtocolVersionException;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.entrypoint.mcp_studio.configuration.McpStudioEntrypointConnectorConfiguration;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpCapability;
import io.gravitee.gateway.reactive.api.connector.entrypoint.sync.HttpEntrypointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Keeps no per-request state in fields: everything tied to one exchange is written on the
 * execution context, and the two final fields are only read.
 */
public class McpStudioEntrypointConnector extends HttpEntrypointSyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(McpStudioEntrypointConnector.class);

    /**
     * Only request/response mode is declared, which matches handleRequest producing at most one
     * reply per JSON-RPC body.
     */
    static final Set<ConnectorMode> SUPPORTED_MODES = Set.of(ConnectorMode.REQUEST_RESPONSE);
    static final ListenerType SUPPORTED_LISTENER_TYPE = ListenerType.HTTP;
    /**
     * Returned by id() as the identifier of this entrypoint.
     */
    private static final String ENTRYPOINT_ID = "mcp-studio";

    /* Internal attributes written on the execution context. */
    static final String ATTR_INTERNAL_MCP_PARSED_REQUEST = "mcp.request.parsed";
    /**
     * Set by handleToolsCall to the name the group's endpoint knows the tool by, which differs
     * from the requested name when the request used an alias.
     */
    static final String ATTR_INTERNAL_MCP_TOOL_NAME = "mcp.tool.name";
    /** Internal attribute holding the called tool's header-located params. */
    static final String ATTR_INTERNAL_MCP_HEADER_PARAMS = "mcp.tool.header-params";
    /** Internal attribute holding the param types of the called tool's header-located params. */
    static final String ATTR_INTERNAL_MCP_HEADER_PARAM_TYPES = "mcp.tool.header-param-types";
    /** Internal marker set when the studio entrypoint rewrote the endpoint. */
    static final String ATTR_INTERNAL_MCP_ENTRYPOINT_ROUTED = "mcp.entrypoint.routed";

    /**
     * MCP session header name.
     *
     * The session id itself is kept in an internal attribute of the execution context.
     */
    static final String MCP_SESSION_ID_HEADER = "Mcp-Session-Id";
    /**
     * Carries the session id from the request phase to handleResponse; it is written when
     * initialize mints an id or when validateSessionId accepts the client's header.
     */
    private static final String ATTR_MCP_SESSION_ID = "mcp.studio.sessionId";
    /**
     * These two are overwritten by handleToolsCall only when the called tool is an alias, so
     * whatever reads them sees the verbatim tool name rather than the alias.
     */
    private static final String ATTR_FGA_SUBJECT_ACTION = "fga_subject_action";
    private static final String ATTR_FGA_RESOURCE_ID = "fga_resource_id";

    /** Lowest priority, so this entrypoint matches last. */
    @Override
    public int matchCriteriaCount() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean matches(final HttpExecutionContext ctx) {
        // Accepts every request; choosing between entrypoints is left to the priority returned by
        // matchCriteriaCount.
        return true;
    }

    /* ── MCP method classification ───────────────────────────────────────── */

    /** Methods the Studio entrypoint answers itself, with no aggregated capability. */
    private static final Set<String> LOCAL_METHODS = Set.of("initialize", "ping");

    /** Discovery methods the Studio entrypoint answers by aggregating the capability index. */
    private static final Set<String> DISCOVERY_METHODS = Set.of("tools/list");

    /** Server name advertised in the initialize / server/discover responses. */
    private static final String SERVER_NAME = "gravitee-mcp-studio";

    /** Server version advertised in the initialize / server/discover responses. */
    private static final String SERVER_VERSION = "1.0.0";

    /** {@code _meta} key in a {@code server/discover} response carrying the server identity. */
    private static final String META_SERVER_INFO = "io.modelcontextprotocol/serverInfo";

    /** Parameter carrying the protocol version in an {@code initialize} request. */
    private static final String PROTOCOL_VERSION_PARAM = "protocolVersion";

    /** Keyword metric published with the negotiated MCP protocol version. */
    static final String METRIC_PROTOCOL_VERSION = "keyword_mcp-proxy_protocol-version";

    /**
     * Sorted by McpProtocolVersion's natural ordering, which handshakeVersions().last() and
     * supportedVersionsNewestFirst() treat as oldest-to-newest; the set is unmodifiable, so
     * handshakeVersions copies it before removing entries.
     */
    private static final NavigableSet<McpProtocolVersion> DEFAULT_SUPPORTED_PROTOCOL_VERSIONS = Collections.unmodifiableNavigableSet(
        new TreeSet<>(
            List.of(
                McpProtocolVersion.V_2025_03_26,
                McpProtocolVersion.V_2025_06_18,
                McpProtocolVersion.V_2025_11_25,
                McpProtocolVersion.V_2026_07_28
            )
        )
    );

    /**
     * Supplies the supported protocol versions and is read on every call to
     * supportedProtocolVersions, so no cached copy needs refreshing.
     */
    private final McpStudioEntrypointConnectorConfiguration configuration;
    /**
     * Shared lookup for the advertised capabilities, the aggregated tools/list payload,
     * tool-to-group and alias resolution, and the header-located params of each tool.
     */
    private final CapabilityIndex capabilityIndex;

    public McpStudioEntrypointConnector(
        McpStudioEntrypointConnectorConfiguration configuration,
        CapabilityIndex capabilityIndex
    ) {
        this.configuration = configuration;
        this.capabilityIndex = capabilityIndex;
    }

    @Override
    public String id() {
        return ENTRYPOINT_ID;
    }

    @Override
    public ListenerType supportedListenerType() {
        return SUPPORTED_LISTENER_TYPE;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return SUPPORTED_MODES;
    }

    @Override
    public ApiType supportedApi() {
        return ApiType.MCP_PROXY;
    }

    @Override
    public Completable handleRequest(final HttpExecutionContext ctx) {
        // The whole body is buffered before any decision, because the JSON-RPC method and id drive
        // every branch below.
        return ctx
            .request()
            .body()
            .flatMapCompletable(body -> {
                // Well-known and auth paths pass through untouched: no parsing, metrics or tracing
                // attributes, and the invoker is not skipped.
                if (ctx.request().pathInfo().startsWith("/.well-known") || ctx.request().pathInfo().startsWith("/.auth/")) {
                    return Completable.complete();
                }

                // Reuses a request already parsed and stored on the context instead of parsing the
                // body again.
                ParseMcpRequest parsedRequest = parsedRequest(ctx, body);

                // Recorded before any branch returns, so a request later rejected by the header,
                // version or session checks still carries its method metric and tracing
                // attributes.
                setMetrics(ctx, parsedRequest);
                setGenAiTracingAttributes(ctx, parsedRequest);

                // A parse error takes precedence over every other branch; the parser's own error
                // object is sent back to the client.
                if (parsedRequest.error() != null) {
                    return handleParseError(ctx, parsedRequest);
                }

                // Notifications are acknowledged with an empty body whatever their method, and
                // never pass through the header, version or session checks.
                if (parsedRequest.notification() != null) {
                    return handleNotification(ctx);
                }

                // Neither error, notification nor request: there is nothing to answer, so the
                // chain continues untouched.
                if (parsedRequest.request() == null) {
                    return Completable.complete();
                }

                String method = parsedRequest.request().method();
                Object requestId = parsedRequest.request().id();

                // Stateless request header validation runs before any method handling, so a request whose
                // per-request metadata headers are missing or mismatched is refused. Skipped for
                // `initialize`, which establishes the session.
                if (!"initialize".equals(method) && isStateless(requestProtocolVersion(ctx))) {
                    Completable headerMismatch = rejectHeaderMismatch(ctx, parsedRequest.request());
                    if (headerMismatch != null) {
                        return headerMismatch;
                    }
                }

                // Local methods are answered before the session gate, so initialize works without
                // a session id and ping works with or without one; under a stateless version, ping
                // still went through the header check above, which only initialize skips.
                if (LOCAL_METHODS.contains(method)) {
                    return handleLocalMethod(ctx, method, requestId, parsedRequest);
                }

                // The stateless `server/discover` handshake: unlike `initialize`, it is answered from the
                // configured supported versions with no session negotiation.
                if ("server/discover".equals(method)) {
                    return handleServerDiscover(ctx, parsedRequest.request());
                }

                // Protocol-version gate and session validation for the non-handshake methods: a stateless
                // request with an unconfigured version is rejected; a stateful request needs a valid
                // Mcp-Session-Id (missing → rejected).
                McpProtocolVersion requestProtocolVersion = requestProtocolVersion(ctx);
                // Exactly one gate applies. Stateless versions are checked against the configured
                // set, while stateful ones, including a request with no negotiated version
                // (isStateless is false for null), must present a session id. For example, a
                // request with no negotiated version and no Mcp-Session-Id header is answered 400
                // by validateSessionId.
                if (isStateless(requestProtocolVersion)) {
                    Completable unsupported = rejectUnconfiguredVersion(ctx, parsedRequest.request(), requestProtocolVersion);
                    if (unsupported != null) {
                        return unsupported;
                    }
                } else {
                    Completable sessionError = validateSessionId(ctx);
                    if (sessionError != null) {
                        return sessionError;
                    }
                }

                // Reached only after the gate passed; tools/list is answered from the index and
                // never forwarded.
                if (DISCOVERY_METHODS.contains(method)) {
                    return handleDiscovery(ctx, parsedRequest.request());
                }

                // tools/call is the one method that reaches a backend: handleToolsCall only
                // rewrites routing attributes and returns a completed Completable.
                if ("tools/call".equals(method)) {
                    return handleToolsCall(ctx, parsedRequest, requestId);
                }

                // Any other method simply continues down the chain.
                return Completable.complete();
            });
    }

    @Override
    public Completable handleResponse(final HttpExecutionContext ctx) {
        // Sets the header from the internal attribute whenever initialize or validateSessionId
        // stored one; stateless requests and ping store no attribute, so nothing is added for them
        // here.
        echoSessionId(ctx);
        return Completable.complete();
    }

    /* ── Local methods: answered by the Studio entrypoint ────────────────── */

    /**
     * Answers a local MCP method ({@code initialize} or {@code ping}) with a synthesized result instead
     * of forwarding to a tool group.
     *
     * <p>{@code invoker.skip} is set so no backend/group is called.
     *
     * <p>Only {@code initialize} mints an {@code Mcp-Session-Id}.
     */
    private Completable handleLocalMethod(
        HttpExecutionContext ctx,
        String method,
        Object requestId,
        ParseMcpRequest parsedRequest
    ) {
        // Set first, so that both the successful initialize answer and the rejectInitialize error
        // bypass the endpoint invoker.
        ctx.setInternalAttribute("invoker.skip", Boolean.TRUE);

        if ("initialize".equals(method)) {
            // Reads params.protocolVersion; the result is empty only when every supported version
            // is stateless, not when the client asks for a version outside the set, which instead
            // falls back to the newest sessionful one.
            Optional<McpProtocolVersion> negotiated = negotiateProtocolVersion(parsedRequest.request());
            if (negotiated.isEmpty()) {
                return rejectInitialize(ctx, parsedRequest.request());
            }
            McpProtocolVersion negotiatedVersion = negotiated.get();
            // A fresh random id per initialize, stored as an internal attribute for handleResponse
            // and also set on the response headers directly, since reply() ends the chain here.
            String sessionId = UUID.randomUUID().toString();
            ctx.setInternalAttribute(ATTR_MCP_SESSION_ID, sessionId);
            ctx.response().headers().set(MCP_SESSION_ID_HEADER, sessionId);
            // Publish the negotiated protocol version on the request metrics.
            ctx.metrics().putAdditionalKeywordMetric(METRIC_PROTOCOL_VERSION, negotiatedVersion.value());
            ctx.withLogger(log).debug("MCP Studio negotiated protocol version {}", negotiatedVersion.value());

            // The initialize result carries the negotiated protocolVersion, the capabilities and the serverInfo.
            String responseJson = """
                {"jsonrpc":"2.0","id":%s,"result":{"protocolVersion":"%s","capabilities":%s,"serverInfo":%s}}""".formatted(
                jsonRpcId(requestId),
                negotiatedVersion.value(),
                toJson(capabilities()),
                toJson(serverInfo())
            );
            // Replied directly rather than through answerWithResult, so the per-version result
            // generation is not applied to the initialize result. For example, id 1 yields a body
            // starting with {"jsonrpc":"2.0","id":1,"result":{"protocolVersion": followed by the
            // negotiated value.
            return McpResponses.of(ctx, responseJson).reply();
        }

        // Other local methods (ping) are answered with an empty result; the existing Mcp-Session-Id
        // (if any) is echoed and no fresh id is minted.
        String clientSessionId = ctx.request().headers().get(MCP_SESSION_ID_HEADER);
        // A blank header is not echoed, so ping still answers when there is no session.
        if (clientSessionId != null && !clientSessionId.isBlank()) {
            ctx.response().headers().set(MCP_SESSION_ID_HEADER, clientSessionId);
        }
        // An empty map serializes as an empty result object, and interrupt=true ends the chain
        // with this answer.
        return answerWithResult(ctx, parsedRequest.request(), new LinkedHashMap<>(), true);
    }

    /**
     * The server capabilities advertised to a client: the {@code initialize} result's
     * {@code capabilities} and the {@code server/discover} result's {@code capabilities}.
     *
     * <p>It carries only {@code tools}, advertised when the capability index reports the tools
     * capability. Omitting a capability means the client treats it as NOT supported.
     */
    private Map<String, Object> capabilities() {
        Map<String, Object> capabilities = new LinkedHashMap<>();
        // With no tools capability present the map stays empty and serializes as {} in both the
        // initialize and server/discover results.
        if (capabilityIndex.getPresentCapabilities().contains(McpCapability.TOOLS)) {
            capabilities.put("tools", Map.of("listChanged", true));
        }
        return capabilities;
    }

    /** The server identity advertised under {@code serverInfo} (and the discover {@code _meta}). */
    private static Map<String, Object> serverInfo() {
        Map<String, Object> serverInfo = new LinkedHashMap<>();
        serverInfo.put("name", SERVER_NAME);
        serverInfo.put("version", SERVER_VERSION);
        return serverInfo;
    }

    /** Serializes a value to compact JSON for embedding into a synthesized JSON-RPC response. */
    private static String toJson(Object value) {
        // A serialization failure surfaces as an unchecked exception rather than a JSON-RPC error,
        // because callers embed the returned string directly into a reply.
        try {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot serialize " + value, e);
        }
    }

    /* ── Stateless `server/discover` handshake ───────────────────────────── */

    /**
     * Answers the stateless {@code server/discover} handshake: reports the configured supported MCP
     * versions, capabilities and server info, without session negotiation. {@code invoker.skip} stops
     * the endpoint invoker so no tool group is called.
     *
     * <p>A requested version outside the configured set is rejected with {@code -32022} (unsupported
     * protocol version).
     *
     * <p>When the request has no negotiated version, or its version does not offer
     * {@code server/discover}, it is answered {@code -32601} Method not found.
     */
    private Completable handleServerDiscover(HttpExecutionContext ctx, JsonRpcRequest request) {
        // Set before the version checks, so both error branches below also bypass the invoker.
        ctx.setInternalAttribute("invoker.skip", Boolean.TRUE);

        McpProtocolVersion discoverVersion = requestProtocolVersion(ctx);
        // Checked before the configured-set gate. With no negotiated version, or one whose method
        // table lacks server/discover, the answer is -32601, which errorStatus turns into 404 for
        // stateless versions and 200 otherwise.
        if (discoverVersion == null || !McpMethods.availableUnder("server/discover", discoverVersion)) {
            return interruptWithError(ctx, request.id(), -32601, "Method not found: server/discover", null);
        }

        // Needed here because server/discover is dispatched before handleRequest applies its own
        // version gate.
        Completable unsupported = rejectUnconfiguredVersion(ctx, request, discoverVersion);
        if (unsupported != null) {
            return unsupported;
        }

        // LinkedHashMap keeps supportedVersions, capabilities and _meta in this order in the
        // serialized result.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("supportedVersions", supportedVersionsNewestFirst());
        result.put("capabilities", capabilities());
        result.put("_meta", Map.of(META_SERVER_INFO, serverInfo()));

        return answerWithResult(ctx, request, result, true);
    }

    /* ── Stateless protocol-version gate + per-request metadata validation ── */

    /**
     * The negotiated MCP protocol version of the current request, read from the
     * {@code mcp.protocol.version} internal attribute, or {@code null} when none was negotiated.
     */
    private static McpProtocolVersion requestProtocolVersion(final HttpExecutionContext ctx) {
        // The value returned here decides both the stateless/stateful split in handleRequest and
        // the response shape chosen in answerWithResult.
        return McpProtocolVersion.fromAttribute(ctx.getInternalAttribute("mcp.protocol.version"));
    }

    /**
     * Whether {@code version} uses the stateless wire protocol — one whose per-request metadata is
     * carried with each request rather than a session. {@code false} for a {@code null} version, which
     * preserves the stateful behavior.
     */
    static boolean isStateless(final McpProtocolVersion version) {
        // For example, a version that carries per-request metadata yields true, and null yields
        // false, so a request without a negotiated version goes through the session check.
        return version != null && version.carriesPerRequestMetadata();
    }

    /**
     * Rejects a request whose version is outside the configured supported protocol versions,
     * answering {@code -32022} (unsupported protocol version). Returns {@code null} when the version
     * is allowed.
     */
    private Completable rejectUnconfiguredVersion(final HttpExecutionContext ctx, final JsonRpcRequest request,
                                                  final McpProtocolVersion requested) {
        // Membership follows the set's ordering, whether the set holds the defaults or the
        // configured values; anything outside it falls through to the error below.
        if (supportedProtocolVersions().contains(requested)) {
            return null;
        }

        ctx.setInternalAttribute("invoker.skip", Boolean.TRUE);
        Map<String, Object> data = new LinkedHashMap<>();
        // The error data holds the supported versions newest-first and the version that was sent.
        data.put("supported", supportedVersionsNewestFirst());
        data.put("requested", requested.value());
        return interruptWithError(ctx, request.id(), McpVersionSupport.UNSUPPORTED_PROTOCOL_VERSION, "Unsupported protocol version", data);
    }

    /**
     * Rejects a request whose headers disagree with the body or with the called tool's header-located
     * params, as reported by {@link RequestHeaderValidator}, answering {@code -32020}. Returns
     * {@code null} when the headers match.
     */
    private Completable rejectHeaderMismatch(final HttpExecutionContext ctx, final JsonRpcRequest request) {
        // Passes the tool's header-located params so headers can be compared with the tools/call
        // arguments as well as the body; for other methods the NONE value is passed.
        Optional<String> mismatch = RequestHeaderValidator.mismatch(
                ctx.request().headers(), request, calledToolHeaderParams(request));
        if (mismatch.isEmpty()) {
            return null;
        }

        // The mismatch text becomes the JSON-RPC error message unchanged, and -32020 maps to HTTP
        // 400 because this path only runs for stateless versions.
        ctx.setInternalAttribute("invoker.skip", Boolean.TRUE);
        ctx.withLogger(log).debug("MCP Studio rejected a request: {}", mismatch.get());
        return interruptWithError(ctx, request.id(), -32020, mismatch.get(), null);
    }

    /**
     * Header-located parameters of the tool a {@code tools/call} targets, resolved from the capability
     * index ({@link ToolHeaderParams#NONE} for other methods or when no tool name is given).
     */
    private ToolHeaderParams calledToolHeaderParams(final JsonRpcRequest request) {
        // Only tools/call has tool-specific header params; every other method gets NONE.
        if (!"tools/call".equals(request.method())) {
            return ToolHeaderParams.NONE;
        }
        // getMethodParamName yields the params name, which for tools/call is the tool name as
        // requested, possibly an alias, and is looked up in the index as is.
        return GraviteeCommonMcpUtils.getMethodParamName(request)
            .map(capabilityIndex::headerParams)
            .orElse(ToolHeaderParams.NONE);
    }

    /** The supported protocol versions, rendered newest-first for error data / discovery. */
    private List<String> supportedVersionsNewestFirst() {
        // descendingSet reverses the ascending TreeSet order; for example, an ascending set of
        // three versions is listed third, second, first.
        return supportedProtocolVersions()
            .descendingSet()
            .stream()
            .map(McpProtocolVersion::value)
            .toList();
    }

    /**
     * Halts the invocation with a JSON-RPC error body ({@code {jsonrpc,id,error}}) carrying
     * {@code code}, at the HTTP status given by
     * {@link #errorStatus(io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext, int)}.
     */
    private Completable interruptWithError(
        final HttpExecutionContext ctx,
        final Object id,
        final int code,
        final String message,
        final Object data
    ) {
        // The result is null so only the error member carries content, and the id echoes the
        // request id, which may itself be null.
        JsonRpcResponse response = new JsonRpcResponse(
            "2.0",
            id,
            null,
            new JsonRpcResponse.JsonRpcError(code, message, data)
        );
        // Both the HTTP status from errorStatus and the JSON-RPC code are passed on, and the two
        // can differ: a stateful -32022 goes out at status 200 with code -32022.
        return McpResponses.of(ctx, toJson(response))
            .status(errorStatus(ctx, code))
            .errorCode(code)
            .reply();
    }

    /**
     * The HTTP status a rejection is answered with. For a stateless request the status follows the
     * error: {@code -32020}, {@code -32021} and {@code -32022} → {@code 400}, {@code -32601} (method
     * not found) → {@code 404}. A stateful request, or any other code, is answered {@code 200} with
     * the error body.
     */
    static int errorStatus(final HttpExecutionContext ctx, final int code) {
        // Stateful requests, and requests with no negotiated version, keep status 200 for every
        // error code.
        if (!isStateless(requestProtocolVersion(ctx))) {
            return 200;
        }
        // Example: a stateless request with a bad header gets -32020 and 400, an undiscoverable
        // stateless server/discover gets -32601 and 404, and -32602 for an unknown tool falls to
        // the default and gets 200.
        return switch (code) {
            case -32022, -32021, -32020 -> 400;
            case -32601 -> 404;
            default -> 200;
        };
    }

    /**
     * Negotiates the protocol version for an {@code initialize}.
     *
     * <p>The chosen version is the requested one when it can be negotiated, otherwise the latest one
     * that can. Versions that carry their metadata per-request (stateless) cannot be used in a
     * session, so the handshake negotiates across the remaining (sessionful) ones only.
     *
     * @return the negotiated version, or empty if none remains (rejected at {@code initialize})
     */
    private Optional<McpProtocolVersion> negotiateProtocolVersion(final JsonRpcRequest request) {
        // Rebuilt on each call from the current supported set minus stateless versions.
        NavigableSet<McpProtocolVersion> handshakeVersions = handshakeVersions();
        if (handshakeVersions.isEmpty()) {
            return Optional.empty();
        }
        // Never negotiate a stateless version; fall back to the newest sessionful one.
        return Optional.of(GraviteeCommonMcpUtils.paramText(request, PROTOCOL_VERSION_PARAM)
            .map(McpProtocolVersion::of)
            .filter(handshakeVersions::contains)
            .orElseGet(handshakeVersions::last));
    }

    /** The supported protocol versions that may be negotiated at {@code initialize} (sessionful ones). */
    private NavigableSet<McpProtocolVersion> handshakeVersions() {
        // Copied because supportedProtocolVersions may return the unmodifiable default set, on
        // which removeIf would throw.
        NavigableSet<McpProtocolVersion> versions = new TreeSet<>(supportedProtocolVersions());
        versions.removeIf(McpProtocolVersion::carriesPerRequestMetadata);
        return versions;
    }

    /**
     * Rejects an {@code initialize} for which no protocol version can be negotiated, with
     * {@code -32602} Invalid params.
     */
    private Completable rejectInitialize(final HttpExecutionContext ctx, final JsonRpcRequest request) {
        // The data mirrors rejectUnconfiguredVersion, but requested is the raw params text (null
        // when absent) and the code is -32602 rather than -32022.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("supported", supportedVersionsNewestFirst());
        data.put("requested", GraviteeCommonMcpUtils.paramText(request, PROTOCOL_VERSION_PARAM).orElse(null));
        return interruptWithError(ctx, request.id(), -32602, "Unsupported protocol version", data);
    }

    /** The MCP protocol versions this Studio endpoint supports: the configured ones, or the defaults. */
    private NavigableSet<McpProtocolVersion> supportedProtocolVersions() {
        // A null or empty list falls back to the four default versions; a non-empty list fully
        // replaces them.
        List<String> configured = configuration.getSupportedProtocolVersions();
        if (configured == null || configured.isEmpty()) {
            return DEFAULT_SUPPORTED_PROTOCOL_VERSIONS;
        }
        NavigableSet<McpProtocolVersion> versions = new TreeSet<>();
        // Each string goes through McpProtocolVersion.of, and the TreeSet collapses duplicates and
        // sorts the versions, yielding a new set on every call.
        configured.forEach(value -> versions.add(McpProtocolVersion.of(value)));
        return versions;
    }

    /**
     * Acknowledges an MCP {@code notifications/*} (e.g. {@code notifications/initialized}).
     *
     * <p>A notification carries no {@code id} and expects no JSON-RPC response object, so it is
     * answered with an empty body.
     */
    private Completable handleNotification(final HttpExecutionContext ctx) {
        // invoker.skip keeps the notification away from every tool group.
        ctx.setInternalAttribute("invoker.skip", Boolean.TRUE);
        return McpResponses.of(ctx, "").reply();
    }

    /* ── Session validation ──────────────────────────────────────────────── */

    /**
     * Validates the {@code Mcp-Session-Id} header. If absent or blank, returns an error Completable.
     * Otherwise stores the session id as an internal attribute and writes it on the response headers.
     * Returns {@code null} when the session is valid (chain continues).
     */
    private Completable validateSessionId(final HttpExecutionContext ctx) {
        String sessionId = ctx.request().headers().get(MCP_SESSION_ID_HEADER);
        if (sessionId == null || sessionId.isBlank()) {
            String errorJson =
                """
                {"jsonrpc":"2.0","error":{"code":-32600,"message":"Missing or invalid Mcp-Session-Id"}}""";
            // Unlike the other rejections, this one uses interruptWith with a fixed 400 status and
            // puts no request id in the body, whatever the JSON-RPC id was.
            return ctx.interruptWith(new ExecutionFailure().statusCode(400).message(errorJson).contentType("application/json"));
        }

        // Stored so handleResponse can set the header again on the response phase.
        ctx.setInternalAttribute(ATTR_MCP_SESSION_ID, sessionId);
        ctx.response().headers().set(MCP_SESSION_ID_HEADER, sessionId);
        return null;
    }

    /**
     * Ensures the response carries the {@code Mcp-Session-Id} header on the way back to the client.
     * <p>For local methods that do not go through {@link #validateSessionId} (e.g. {@code initialize}),
     * the header still needs to be set — clients rely on this to track sessions.
     */
    private void echoSessionId(final HttpExecutionContext ctx) {
        // Both writers of this attribute in this class store a String.
        String sessionId = ctx.getInternalAttribute(ATTR_MCP_SESSION_ID);
        if (sessionId != null) {
            ctx.response().headers().set(MCP_SESSION_ID_HEADER, sessionId);
        }
    }

    /* ── tools/list: aggregated response built directly on the Studio endpoint ── */

    /**
     * Answers a discovery method ({@code tools/list}) from the aggregated tools list of the capability
     * index.
     *
     * <p>{@code invoker.skip} stops the invoker so no tool group receives the request.
     */
    private Completable handleDiscovery(HttpExecutionContext ctx, JsonRpcRequest request) {
        ctx.setInternalAttribute("invoker.skip", Boolean.TRUE);
        // For stateful requests this repeats what validateSessionId already did; stateless
        // requests have no stored id, so nothing is set.
        echoSessionId(ctx);

        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // The index supplies a JSON string, which is parsed into a tree so that it serializes
            // as a nested JSON value rather than a quoted string.
            result.put("tools", GraviteeCommonMcpUtils.mcpJsonMapper.readTree(capabilityIndex.getAggregatedToolsJson()));
        } catch (Exception e) {
            // The exception text goes only to the log; the client sees the generic Internal error
            // message.
            return interruptWithInternalError(ctx, "Failed to read the aggregated tools list: " + e.getMessage(), "Internal error");
        }

        // interrupt=false only writes the body; the invoker is still skipped because of the
        // attribute set above.
        return answerWithResult(ctx, request, result, false);
    }

    /**
     * Serializes a synthesized response: the per-version {@code generateRcpResponseResult} result when
     * the request's negotiated protocol version is known, or the canonical {@code {jsonrpc,id,result}}
     * envelope when it isn't.
     *
     * <p>{@code generateRcpResponseResult} can reject the request with an
     * {@link UnsupportedProtocolVersionException}, which is answered as an unsupported-version error
     * ({@code -32022}) at the matching error status.
     *
     * @param interrupt {@code true} to reply and end the chain here; {@code false} to only write the
     *                  response body
     */
    private Completable answerWithResult(
        HttpExecutionContext ctx,
        JsonRpcRequest request,
        Map<String, Object> result,
        boolean interrupt
    ) {
        // A null version selects the plain envelope, so requests without a negotiated version
        // never reach the per-version generator.
        McpProtocolVersion version = requestProtocolVersion(ctx);
        int status = 200;
        JsonRpcResponse response;
        try {
            // Example: for id 5 and no negotiated version, the envelope holds the request's
            // jsonrpc value, id 5, the given result and no error.
            response = version != null
                ? GraviteeCommonMcpUtils.generateRcpResponseResult(request, version, result)
                : new JsonRpcResponse(request.jsonrpc(), request.id(), result, null);
        } catch (UnsupportedProtocolVersionException e) {
            ctx.withLogger(log).warn(e.getMessage());
            response = McpVersionSupport.unsupportedVersionError(request.id(), e);
            // The error status follows the same rules as the other rejections: 400 for stateless
            // versions, 200 otherwise.
            status = errorStatus(ctx, McpVersionSupport.UNSUPPORTED_PROTOCOL_VERSION);
        }
        try {
            String responseJson = GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response);
            // An error response always ends the chain, whatever the interrupt flag says.
            if (response.error() != null) {
                return McpResponses.of(ctx, responseJson)
                    .status(status)
                    .errorCode(response.error().code())
                    .reply();
            }
            McpResponses.Response answer = McpResponses.of(ctx, responseJson).status(status);
            return interrupt ? answer.reply() : answer.write();
        } catch (Exception e) {
            return interruptWithInternalError(ctx, "Failed to serialize the " + request.method() + " result: " + e.getMessage(), "Internal error");
        }
    }

    /**
     * The parsed MCP request: the {@link ParseMcpRequest} already stored in an internal attribute, or
     * the request body parsed by the gravitee-common utils.
     */
    private static ParseMcpRequest parsedRequest(final HttpExecutionContext ctx, final Buffer body) {
        // An attribute value that is not a ParseMcpRequest is ignored, and the body is parsed
        // instead.
        Object parsed = ctx.getInternalAttribute(ATTR_INTERNAL_MCP_PARSED_REQUEST);
        return parsed instanceof ParseMcpRequest request
            ? request
            : GraviteeCommonMcpUtils.parseMcpClientRequest(body.toString(StandardCharsets.UTF_8));
    }

    /**
     * Handles {@code tools/call}: resolves the tool name to its group, points the request endpoint at
     * that group and stores the actual tool name.
     *
     * <p>No {@code invoker.skip}: the tool invocation must reach the resolved endpoint.
     */
    private Completable handleToolsCall(final HttpExecutionContext ctx, final ParseMcpRequest parsedRequest, final Object requestId) {
        // The same lookup that setMetrics and the tracing attributes use, so the tool name here
        // matches the one already recorded.
        Optional<String> toolNameOpt = GraviteeCommonMcpUtils.getMethodParamName(parsedRequest.request());
        if (toolNameOpt.isEmpty()) {
            return interruptWithError(ctx, requestId, -32602, "Missing tool name in tools/call request", null);
        }

        String toolName = toolNameOpt.get();
        // Resolution uses the requested name, alias included; null means no group offers the tool.
        String groupName = capabilityIndex.resolveGroupForTool(toolName);
        // An unknown tool is answered -32602, which errorStatus maps to 200 even for stateless
        // versions; the requested name is serialized into the message with the rest of the reply.
        if (groupName == null) {
            return interruptWithError(ctx, requestId, -32602, "Unknown tool: " + toolName, null);
        }

        // Resolve the name the group's MCP endpoint knows the tool by (an alias is mapped back to
        // its verbatim name).
        String actualName = capabilityIndex.resolveActualToolName(toolName);

        // Route the request to the resolved group's endpoint, with an empty remote path after the ':'.
        ctx.setAttribute("gravitee.attribute.request.endpoint", groupName + ":");
        // Both endpoint attributes go on the regular attribute map, unlike the MCP markers below,
        // which are internal attributes.
        ctx.setAttribute("gravitee.attribute.request.endpoint.override", true);

        // Marks that routing was done by this entrypoint, and publishes the verbatim tool name for
        // the request sent to the group.
        ctx.setInternalAttribute(ATTR_INTERNAL_MCP_ENTRYPOINT_ROUTED, true);
        ctx.setInternalAttribute(ATTR_INTERNAL_MCP_TOOL_NAME, actualName);
        // The tool's header-located params, published for the MCP header checks.
        ctx.setInternalAttribute(ATTR_INTERNAL_MCP_HEADER_PARAMS, capabilityIndex.headerParamPaths(toolName));
        // …and their param types.
        ctx.setInternalAttribute(ATTR_INTERNAL_MCP_HEADER_PARAM_TYPES, capabilityIndex.headerParamTypes(toolName));

        // When the called tool is an alias, expose the verbatim name in the FGA attributes and as the
        // traced tool name.
        if (!toolName.equals(actualName)) {
            // Also overwrites the tool name set earlier by setGenAiTracingAttributes, and does so
            // even when tracing is disabled.
            ctx.setAttribute(ATTR_FGA_SUBJECT_ACTION, actualName);
            ctx.setAttribute(ATTR_FGA_RESOURCE_ID, actualName);
            ctx.setInternalAttribute(GenAITracingAttributes.GEN_AI_TOOL_NAME.getInternalKey(), actualName);
            ctx
                .withLogger(log)
                .debug("Studio routing tools/call tool={} (alias -> {}) -> group={}", toolName, actualName, groupName);
            return Completable.complete();
        }

        // Non-alias path: the routing attributes are set and the chain continues to the resolved
        // endpoint.
        ctx.withLogger(log).debug("Studio routing tools/call tool={} -> group={}", toolName, groupName);
        return Completable.complete();
    }

    /* ── Error helpers ───────────────────────────────────────────────────── */

    /** Server-side fault: logged and answered with a generic {@code -32603} error. */
    private Completable interruptWithInternalError(final HttpExecutionContext ctx, final String message, final String clientMessage) {
        // The full detail is logged at error level; only clientMessage reaches the response body,
        // which carries no id.
        ctx.withLogger(log).error(message);
        String errorJson = """
            {"jsonrpc":"2.0","error":{"code":-32603,"message":"%s"}}""".formatted(clientMessage);
        return McpResponses.of(ctx, errorJson).errorCode(-32603).reply();
    }

    /**
     * Sends the parser's error object back as the reply body, with the HTTP status derived from
     * its own code.
     */
    private Completable handleParseError(final HttpExecutionContext ctx, final ParseMcpRequest parsedRequest) {
        // Read before serialization, so the fallback branch can still pass the original code to
        // errorCode.
        int code = parsedRequest.error().error().code();
        try {
            String error = GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(parsedRequest.error());
            return McpResponses.of(ctx, error)
                .status(errorStatus(ctx, code))
                .errorCode(code)
                .reply();
        } catch (IOException e) {
            // -32700 Parse error per the JSON-RPC spec.
            return McpResponses.of(ctx, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}").errorCode(code).reply();
        }
    }

    /**
     * Records the method as a keyword metric and, when params name an item, a second metric keyed
     * by the method; for example, tools/call for tool weather gives keyword_mcp-proxy_tools/call
     * with value weather.
     */
    private void setMetrics(final HttpExecutionContext ctx, final ParseMcpRequest parsedRequest) {
        if (parsedRequest.request() != null) {
            ctx.metrics().putAdditionalKeywordMetric("keyword_mcp-proxy_method", parsedRequest.request().method());
            Optional<String> itemName = GraviteeCommonMcpUtils.getMethodParamName(parsedRequest.request());
            itemName.ifPresent(name -> ctx.metrics().putAdditionalKeywordMetric("keyword_mcp-proxy_" + parsedRequest.request().method(), name));
        }

        // Notifications record only their method, since they carry no item name.
        if (parsedRequest.notification() != null) {
            ctx.metrics().putAdditionalKeywordMetric("keyword_mcp-proxy_method", parsedRequest.notification().method());
        }
    }

    /**
     * Renders the inbound JSON-RPC id for embedding in a synthesized response: numbers as-is,
     * {@code null} as {@code null}, anything else quoted (a string id JSON-escaped).
     */
    static String jsonRpcId(final Object id) {
        // Example: id 42 renders as 42, id abc renders as abc wrapped in double quotes, a missing
        // id renders as null, and any other type is quoted from its toString.
        return switch (id) {
            case null -> "null";
            case Number n -> n.toString();
            case String s -> toJson(s);
            default -> "\"%s\"".formatted(id);
        };
    }

    /**
     * Writes GenAI tracing attributes; the request id is always recorded as a string, so id 7
     * becomes "7" and a null id becomes "null".
     */
    private void setGenAiTracingAttributes(final HttpExecutionContext ctx, final ParseMcpRequest parsedRequest) {
        // The JSON-RPC request id is always set when available, even with tracing disabled
        if (parsedRequest.request() != null) {
            ctx.setInternalAttribute(
                GenAITracingAttributes.JSONRPC_REQUEST_ID.getInternalKey(),
                String.valueOf(parsedRequest.request().id())
            );
        }

        // Everything below is recorded only when analytics.tracing.enabled is exactly
        // Boolean.TRUE; a missing attribute counts as disabled.
        if (!Boolean.TRUE.equals(ctx.getInternalAttribute("analytics.tracing.enabled"))) {
            return;
        }

        if (parsedRequest.request() != null) {
            String method = parsedRequest.request().method();
            ctx.setInternalAttribute(
                GenAITracingAttributes.MCP_METHOD_NAME.getInternalKey(),
                method
            );

            Optional<String> itemName = GraviteeCommonMcpUtils.getMethodParamName(parsedRequest.request());

            // Only tools/call gets an operation name and a tool name; other requests record just
            // the MCP method.
            if ("tools/call".equals(method)) {
                ctx.setInternalAttribute(
                    GenAITracingAttributes.GEN_AI_OPERATION_NAME.getInternalKey(),
                    "execute_tool"
                );
                itemName.ifPresent(name ->
                    ctx.setInternalAttribute(
                        GenAITracingAttributes.GEN_AI_TOOL_NAME.getInternalKey(),
                        name
                    )
                );
            }
        } else if (parsedRequest.notification() != null) {
            ctx.setInternalAttribute(
                GenAITracingAttributes.MCP_METHOD_NAME.getInternalKey(),
                parsedRequest.notification().method()
            );
        }
    }
}
