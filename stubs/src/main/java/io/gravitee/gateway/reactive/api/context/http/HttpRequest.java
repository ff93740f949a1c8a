/*
 * Stand-in for the gateway API: the published HttpRequest (gateway-api 5.0.0) declares no members
 * of its own; this one adds registerBodyChangeListener, which no published version holds. The stubs
 * module comes before gravitee-gateway-api on the class path, so this interface replaces it.
 */
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;

import java.util.function.Consumer;

public interface HttpRequest extends HttpPlainRequest, HttpMessageRequest {

    /**
     * Registers a listener that the host calls with the new body each time the body is replaced.
     */
    void registerBodyChangeListener(Consumer<Buffer> listener);
}
