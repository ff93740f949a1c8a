/*
 * Builds the externally visible base URL of an entrypoint from an HTTP request, preferring the
 * X-Forwarded-Proto, X-Forwarded-Host and X-Forwarded-Port headers over the request's own scheme
 * and host, then appending the context path.
 */
package com.mineza.entrypoint.agent_to_agent.builder;

import io.gravitee.gateway.reactive.api.context.http.HttpRequest;

import java.util.regex.Pattern;

public class GatewayUriBuilder {

    /**
     * Splits on a comma plus any following whitespace, so "a.com, b.com" yields "a.com".
     */
    private static final Pattern MULTI_HOST_PATTERN = Pattern.compile(",\\s*");

    public static String build(HttpRequest request) {
        final String scheme = resolveScheme(request);
        final String host = resolveHost(request);
        final String contextPath = request.contextPath();
        return scheme + "://" + host + contextPath;
    }

    private static String resolveScheme(HttpRequest request) {
        final String proto = request.headers().get("X-Forwarded-Proto");
        return (proto == null || proto.isEmpty()) ? request.scheme() : proto;
    }

    private static String resolveHost(HttpRequest request) {
        final String xForwardedHost = request.headers().get("X-Forwarded-Host");
        if (xForwardedHost == null || xForwardedHost.isEmpty()) {
            return request.originalHost();
        }
        // Only the first of a comma-separated list of forwarded hosts is used
        final String firstHost = MULTI_HOST_PATTERN.split(xForwardedHost)[0];
        // A host that already carries a port, such as "a.com:8443", is returned unchanged and
        // X-Forwarded-Port is ignored.
        if (firstHost.contains(":")) {
            return firstHost;
        }
        final String port = resolvePort(request);
        // The port is added only for forwarded hosts; the originalHost branch never reads
        // X-Forwarded-Port.
        return port != null ? firstHost + ":" + port : firstHost;
    }

    private static String resolvePort(HttpRequest request) {
        final String forwardedPort = request.headers().get("X-Forwarded-Port");
        return (forwardedPort == null || forwardedPort.isEmpty()) ? null : forwardedPort;
    }
}
