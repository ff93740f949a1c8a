/*
 * Defines the response-path contract for an egress. An egress says whether it serves a
 * ClientFormat and rewrites the response on the execution context. Its default methods supply the
 * error envelope and the keep-alive comment frame, and any implementation may override them.
 */
package com.mineza.entrypoint.llm_proxy;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

/**
 * The egress half of the adapter pattern: it re-encodes the upstream model
 * output back into the client's provider format on the response path.
 *
 * <p>{@link #supports(ClientFormat)} tells whether this egress handles a client
 * format, and {@link #denormalize(HttpExecutionContext)} re-encodes the response
 * body or stream frames in place.
 */
public interface ClientEgress {

    String DEFAULT_KEEP_ALIVE_FRAME = ": ping\n\n";

    boolean supports(ClientFormat format);

    Completable denormalize(HttpExecutionContext ctx);

    /** Renders an error in the provider's own error envelope. */
    default String errorBody(String message, String param, String type, String code) {
        // Unless an egress overrides this method, it renders errors through ClientErrors.openAi,
        // whatever format it serves.
        return ClientErrors.openAi(message, param, type, code);
    }

    /**
     * The comment frame sent to keep a quiet stream alive: an SSE line starting
     * with {@code :} is a comment, so it never parses as an event.
     */
    default String keepAliveFrame() {
        return DEFAULT_KEEP_ALIVE_FRAME;
    }
}
