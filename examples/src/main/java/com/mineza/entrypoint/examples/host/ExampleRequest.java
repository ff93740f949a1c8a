/*
 * The host's part for the examples: a request as the gateway would hand it to an entrypoint,
 * with its method, path, headers and body set. Each time its body is replaced it calls the
 * registered body change listeners, as the host does.
 */
package com.mineza.entrypoint.examples.host;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.common.http.HttpVersion;
import io.gravitee.common.util.LinkedMultiValueMap;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.core.context.AbstractRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class ExampleRequest extends AbstractRequest {

    private final List<Consumer<Buffer>> bodyChangeListeners = new ArrayList<>();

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

    @Override
    public void registerBodyChangeListener(Consumer<Buffer> listener) {
        bodyChangeListeners.add(listener);
    }

    @Override
    public void body(Buffer buffer) {
        super.body(buffer);
        bodyChangeListeners.forEach(listener -> listener.accept(buffer));
    }
}
