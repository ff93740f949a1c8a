/*
 * The host's part for the examples: a request as the gateway would hand it to an entrypoint,
 * with its method, path, headers and body set.
 */
package com.mineza.entrypoint.examples.host;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.common.http.HttpVersion;
import io.gravitee.common.util.LinkedMultiValueMap;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.core.context.AbstractRequest;

import java.util.Map;
import java.util.UUID;

public class ExampleRequest extends AbstractRequest {

    public ExampleRequest(HttpMethod method, String contextPath, String pathInfo, Map<String, String> headers, Buffer body) {
        this.id = UUID.randomUUID().toString();
        this.transactionId = id;
        this.method = method;
        this.scheme = "http";
        this.version = HttpVersion.HTTP_1_1;
        this.host = "localhost:8082";
        this.originalHost = host;
        this.contextPath = contextPath;
        this.pathInfo = pathInfo;
        this.path = pathInfo == null ? null : contextPath.replaceAll("/$", "") + pathInfo;
        this.uri = path;
        this.parameters = new LinkedMultiValueMap<>();
        this.pathParameters = new LinkedMultiValueMap<>();
        this.headers = HttpHeaders.create();
        headers.forEach(this.headers::set);
        this.timestamp = System.currentTimeMillis();
        this.remoteAddress = "127.0.0.1";
        this.localAddress = "127.0.0.1";
        if (body != null) {
            body(body);
        }
    }
}
