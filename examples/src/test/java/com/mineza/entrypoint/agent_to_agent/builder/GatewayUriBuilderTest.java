/*
 * Checks the base URL that GatewayUriBuilder forms from forwarded headers, falling back to the
 * request's own scheme and host; every request uses the /a2a/ path, so only the headers vary.
 */
package com.mineza.entrypoint.agent_to_agent.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.entrypoint.examples.host.ExampleRequest;

import io.gravitee.common.http.HttpMethod;

import java.util.Map;

import org.junit.jupiter.api.Test;

class GatewayUriBuilderTest {

    private static String build(Map<String, String> headers) {
        return GatewayUriBuilder.build(new ExampleRequest(HttpMethod.GET, "/a2a/", "/", headers, null));
    }

    @Test
    void prefersForwardedProtoHostAndPort() {
        assertEquals("https://api.example.com:8443/a2a/",
            build(Map.of("X-Forwarded-Proto", "https", "X-Forwarded-Host", "api.example.com", "X-Forwarded-Port", "8443")));
    }

    @Test
    void takesFirstOfSeveralHostsAndKeepsAHostsOwnPort() {
        assertEquals("http://a.com/a2a/", build(Map.of("X-Forwarded-Host", "a.com, b.com")));
        // A port inside the host value wins over X-Forwarded-Port, so 443 is not used here.
        assertEquals("http://a.com:9000/a2a/", build(Map.of("X-Forwarded-Host", "a.com:9000", "X-Forwarded-Port", "443")));
    }

    @Test
    void usesRequestSchemeAndHostWithoutForwardedHeaders() {
        // Without a forwarded host, a forwarded port alone is ignored and the request's
        // localhost:8082 is kept.
        assertEquals("http://localhost:8082/a2a/", build(Map.of("X-Forwarded-Port", "443")));
    }
}
